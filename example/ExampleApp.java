import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.facebook.ads.AdParameters;
import com.facebook.ssp.internal.controllers.AdController;
import com.facebook.ssp.internal.controllers.VPAIDAdControllerListener;
import com.facebook.ssp.internal.server.AdPlacementType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;

import standin.AdServerStandIn;
import standin.PageLoadingWebView;

/**
 * An app that plays a pod of two ads before its content. Robolectric hosts it with the page-load
 * stand-in, and the ad server stand-in serves example/ads.json. Run as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageLoadingWebView.class)
public class ExampleApp {
    boolean ended;

    @Test
    public void run() throws Exception {
        AdServerStandIn server = new AdServerStandIn(new File("example/ads.json"));

        // the app: a player view, a button that opens the ad's page, the ad parameters and a controller
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout screen = new LinearLayout(activity);
        FrameLayout player = new FrameLayout(activity);
        Button learnMore = new Button(activity);
        learnMore.setText("Learn more");
        screen.addView(player);
        screen.addView(learnMore);
        activity.setContentView(screen);
        AdParameters params = new AdParameters();
        params.setServerUrl(server.url() + "/ad");
        params.setClickElement(learnMore);
        AdController controller = new AdController("preroll", AdPlacementType.BANNER, player, params);
        controller.setListener((VPAIDAdControllerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{VPAIDAdControllerListener.class}, (proxy, method, args) -> {
                    System.out.println("app: " + method.getName() + (args != null ? " " + Arrays.toString(args) : ""));
                    if (method.getName().equals("onAdLoaded")) {
                        controller.startAd();
                    } else if (method.getName().equals("onAdViewPresented")) {
                        player.removeAllViews();
                        player.addView((View) args[0]);
                    } else if (method.getName().equals("onAdStopped") || method.getName().equals("onAdError")) {
                        ended = true;
                    }
                    return null;
                }));
        controller.load();

        // the host: step the main looper until the pod ends
        for (int i = 0; i < 1000 && !ended; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        Thread.sleep(500);
        System.out.println("tracked by the ad server stand-in: " + server.tracked);
        server.stop();
    }
}
