package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.melvato.GarminExchanger.MainActivity;
import com.melvato.GarminExchanger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start in its host, Robolectric, doing the host's part and no more: plugs in the
 * Garmin stand-in, sets the install date and the developer setting as a phone has them, starts
 * MainActivity from the launcher intent, lets it settle and writes the screen to
 * target/main-screen.png. The README's start command runs it; the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .firstInstallTime = System.currentTimeMillis();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "1");
        new GarminDevice().plug(app);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        TextView name = (TextView) a.findViewById(R.id.devName);
        long end = System.currentTimeMillis() + 15000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (name.getText().toString().equals("Garmin not found") && System.currentTimeMillis() < end);

        View screen = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/main-screen.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Device: " + name.getText() + "; screen written to target/main-screen.png");
    }
}
