/*
 * Keeps the running Application in a static field so code without a Context can reach it through
 * either getApplication method. onCreate must run first, or the null check throws an
 * uninitialized-property exception naming app.
 */
package apkinstaller.install.apk;

import android.app.Application;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class App
    extends Application
{
    public static Application instance;
    public static final Companion Companion = new Companion(null);

    public static final Application getApplication()
    {
        if (instance == null) {
            Intrinsics.throwUninitializedPropertyAccessException("app");
        }
        return instance;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Assigned here, so the field stays null until the system has created the application.
        instance = this;
    }
    
    public static final class Companion
    {
        public final Application getApplication()
        {
            return App.getApplication();
        }
        
        private Companion() {}

        public Companion(DefaultConstructorMarker marker)
        {
            this();
        }
    }
}
