@ParametersAreNonnullByDefault
package com._1c.chassis.os.user.process;

import javax.annotation.ParametersAreNonnullByDefault;
