// Stand-in for the Baidu Frontia SDK: its Application base class, which here is a plain
// android.app.Application (push and the other Frontia services are not part of this build).
package com.baidu.frontia;

import android.app.Application;

public class FrontiaApplication extends Application {
}
