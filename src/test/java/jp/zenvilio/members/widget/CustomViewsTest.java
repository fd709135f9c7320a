/*
 * Builds each custom view in code, with attribute sets keyed by R's attribute ids, and places it
 * in a FrameLayout that becomes the content of a running HomeActivity. Each test setup starts the
 * StandInServer, the host and Host.androidUrlContent before launching that screen, then measures
 * and lays out at 1080 by 1920 pixels through place. Native graphics mode gives real text
 * measurement and real pixels, so sizes and drawn bitmaps can be asserted. The checks cover font,
 * padding, text shrinking, vertical text, adapter-built children, images from the server, the
 * version label, link clicks and the HTTP request helper.
 */
package jp.zenvilio.members.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ixvabex.bootstrap.utils.link.MutableLinkMovementMethod;
import jp.ixvabex.bootstrap.widget.view.AppVersionView;
import jp.zenvilio.members.R;
import jp.zenvilio.members.activity.home.HomeActivity;
import jp.zenvilio.members.host.Host;
import jp.zenvilio.members.v1.RHttpRequest;
import jp.zenvilio.members.v1.doc.DocRHttpRequest;
import jp.zenvilio.members.widget.textview.SingleLineResizeTextView2;
import jp.zenvilio.members.widget.textview.VerticalAutoShrinkTextView;
import jp.zenvilio.members.widget.urlimageview.UrlImageView;
import jp.zenvilio.members.widget.urlimageview.UrlImageView2;
import server.StandInServer;

/** The custom views as a layout inflates them (attributes by the ids of R), on a running screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest {
    private final Host host = new Host();
    private StandInServer server;
    /**
     * The running activity whose context every view is built with; it comes from launching
     * HomeActivity in startScreen.
     */
    private Activity screen;
    /**
     * Replaces the screen's own content so each measurement covers only the views a test added.
     */
    private FrameLayout root;

    @Before
    public void startScreen() throws Exception {
        // Port 18080 must match the URLs the image and request tests ask for.
        server = new StandInServer(18080, new File("stubs/server/data"));
        server.start();
        host.start();
        Host.androidUrlContent();
        screen = host.launch(new Intent(host.app, HomeActivity.class));
        root = new FrameLayout(screen);
        // setContentView after launch swaps the layout out while keeping the activity running.
        screen.setContentView(root);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Adds the view at the given size, then measures the whole root exactly at 1080 by 1920 and
     * lays it out so the view gets real width and height. Views pile up in root across calls
     * within one test, and every call lays out the earlier ones again. The generic return lets a
     * caller chain on the same view with its own type.
     */
    private <V extends View> V place(V view, int width, int height) {
        root.addView(view, new FrameLayout.LayoutParams(width, height));
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return view;
    }

    @Test
    public void textViewsTakeTheirFontPaddingAndSize() {
        NotoSansTextView noto = new NotoSansTextView(screen, Robolectric.buildAttributeSet().addAttribute(R.attr.fontName, "NotoSans").build());
        // A typeface other than the default shows the fontName attribute was read and a font
        // loaded.
        assertNotSame(Typeface.DEFAULT, noto.getTypeface());

        TextViewCenterTitle title = new TextViewCenterTitle(screen, null);
        title.setText("Title");
        assertEquals(0, place(title, ViewGroup.LayoutParams.MATCH_PARENT, 100).getPaddingLeft());

        SingleLineResizeTextView2 single = new SingleLineResizeTextView2(screen, null);
        // setTextSize takes scaled pixels, while getTextSize returns pixels, hence the comparison
        // against 40 times the display density; at density 2 the text must end below 80 px after
        // the 200 px wide layout.
        single.setTextSize(40);
        single.setText("A title far too long for a narrow header");
        place(single, 200, 100);
        assertTrue(single.getTextSize() < 40 * screen.getResources().getDisplayMetrics().density);
        // The shrinking is expected to stop at a floor of at least 10 px rather than vanish.
        assertTrue(single.getTextSize() >= 10);

        VerticalAutoShrinkTextView vertical = new VerticalAutoShrinkTextView(screen, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.maxTextSize, "30px").addAttribute(R.attr.maxRow, "2").build());
        vertical.setText("Vertical title");
        place(vertical, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Taller than wide shows the text is laid out vertically.
        assertTrue(vertical.getMeasuredHeight() > vertical.getMeasuredWidth());
        assertTrue(vertical.getTextSize() <= 30);

        // one made in code shows its text in the theme's colour; an empty one lays out
        VerticalAutoShrinkTextView plain = new VerticalAutoShrinkTextView(screen);
        plain.setText("Vertical");
        place(plain, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // createBitmap throws on a zero width or height, so this line also requires the view made
        // in code to have laid out with a real size.
        Bitmap drawn = Bitmap.createBitmap(plain.getWidth(), plain.getHeight(), Bitmap.Config.ARGB_8888);
        plain.draw(new Canvas(drawn));
        int[] pixels = new int[drawn.getWidth() * drawn.getHeight()];
        drawn.getPixels(pixels, 0, drawn.getWidth(), 0, 0, drawn.getWidth(), drawn.getHeight());
        // Any pixel with alpha above zero means text was painted on the transparent bitmap.
        assertTrue(Arrays.stream(pixels).anyMatch(pixel -> Color.alpha(pixel) > 0));
        // With no attributes and no text the view lays out to zero height.
        assertEquals(0, place(new VerticalAutoShrinkTextView(screen, null), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).getHeight());
    }

    @Test
    public void listLayoutsBuildFromTheirAdapter() {
        AdaptableLinearLayout list = new AdaptableLinearLayout(screen, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.divider, "@android:color/black").addAttribute(android.R.attr.dividerHeight, "2px").build());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(screen, android.R.layout.simple_list_item_1, new ArrayList<>(Arrays.asList("a", "b", "c")));
        list.setAdapter(adapter);
        // Three items give five children, so dividers sit between items only (2n - 1); after add
        // makes four items there are seven, so a change to the adapter rebuilds the children.
        assertEquals(5, list.getChildCount());
        adapter.add("d");
        assertEquals(7, list.getChildCount());

        CustomSwipeRefreshLayout swipe = new CustomSwipeRefreshLayout(screen, null);
        // With no child inside, the layout reports it cannot scroll up.
        assertFalse(swipe.canChildScrollUp());
        ListViewForSwipeRefreshLayout listView = new ListViewForSwipeRefreshLayout(screen, null);
        listView.setVisibility(View.GONE);
        // setVisibility(GONE) has no effect on this list view; it stays VISIBLE.
        assertEquals(View.VISIBLE, listView.getVisibility());
    }

    @Test
    public void urlImageViewsShowTheServersImageOrTheFailureImage() throws Exception {
        UrlImageView image = place(new UrlImageView(screen, null), 100, 100);
        image.setUrl("http://127.0.0.1:18080/site/wallpaper/sample.jpg");
        UrlImageView2 missing = place(new UrlImageView2(screen, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.image_default, "@drawable/splash_full").build()), 100, 100);
        ImageView missingImage = (ImageView) missing.getChildAt(0);
        assertNotNull(missingImage.getDrawable());
        missing.setUrl("http://127.0.0.1:18080/site/wallpaper/none.jpg", R.drawable.splash_full);
        // The loop idles until the second child of both views is no longer visible, capped at 20
        // rounds so a load that never ends fails the assertions instead of hanging.
        for (int i = 0; i < 20 && (image.getChildAt(1).getVisibility() == View.VISIBLE || missing.getChildAt(1).getVisibility() == View.VISIBLE); i++) {
            host.idle();
        }
        assertNotNull(((ImageView) image.getChildAt(0)).getDrawable());
        assertEquals(View.GONE, image.getChildAt(1).getVisibility());
        assertEquals(View.GONE, missing.getChildAt(1).getVisibility());

        // a view asked for another image while one is still coming keeps the one it asked for last
        UrlImageView asked = place(new UrlImageView(screen, null), 100, 100);
        // The first URL differs only by its query, so it is a separate request that is still open
        // when the second one is set.
        asked.setUrl("http://127.0.0.1:18080/site/wallpaper/sample.jpg?first");
        asked.setUrl("http://127.0.0.1:18080/site/wallpaper/sample.jpg");
        host.idle();
        // The same Bitmap object as the first view's shows the later URL, the one shared with
        // image, is what the view kept.
        assertSame(((BitmapDrawable) ((ImageView) image.getChildAt(0)).getDrawable()).getBitmap(),
                ((BitmapDrawable) ((ImageView) asked.getChildAt(0)).getDrawable()).getBitmap());
    }

    @Test
    public void versionViewAndLinkClicks() {
        AppVersionView version = new AppVersionView(screen, null);
        // The label is the word Version followed by the app's version name.
        assertEquals("Version 1.0.0", version.getText().toString());

        TextView text = new TextView(screen);
        SpannableString link = new SpannableString("news");
        // The span covers indices 0 to 4, the whole word, so a touch at (5, 5) lands on the link.
        link.setSpan(new URLSpan("http://127.0.0.1:18080/site/tab_news.html"), 0, 4, 0);
        text.setText(link);
        MutableLinkMovementMethod method = new MutableLinkMovementMethod();
        final List<Uri> clicked = new ArrayList<>();
        method.setOnUrlClickListener((view, uri) -> clicked.add(uri));
        text.setMovementMethod(method);
        place(text, 1080, 200);
        // Down and up share one timestamp and point, so the movement method sees a tap rather than
        // a drag.
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            text.onTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
        }
        // The listener receives exactly one click, with the span's URL parsed into a Uri.
        assertEquals(Arrays.asList(Uri.parse("http://127.0.0.1:18080/site/tab_news.html")), clicked);
    }

    @Test
    public void httpRequestReachesTheServerAndGivesBackItsAnswer() {
        RHttpRequest request = new RHttpRequest();
        // A GET against the server's whitelist date endpoint; its XML answer must contain a date
        // element.
        String get = request.GetStringFromResponseInfo(request.RHttpRequestExecute(new DocRHttpRequest(screen,
                "http://127.0.0.1:18080/common/v1/whitelist/lastupdate/?app_id=1&service_id=1", null, ""), RHttpRequest.RHTTPREQUEST_REQUEST_TYPE_GET));
        assertTrue(get, get.contains("<date>"));
        String post = request.GetStringFromResponseInfo(request.RHttpRequestExecute(new DocRHttpRequest(screen,
                "http://127.0.0.1:18080/common/v1/push/regist/?app_id=1&service_id=2",
                Arrays.asList(new BasicNameValuePair("registration_id", "token-1")), "c=1", "X-SMARTPHONE-UID", "u1"), RHttpRequest.RHTTPREQUEST_REQUEST_TYPE_POST));
        assertTrue(post, post.contains("<retcode>1</retcode>"));
        // The server keys registrations by app_id 1 and service_id 2 followed by "null".
        assertEquals("token-1", server.registrations().get("1/2/null"));

        // Nothing listens on port 1, so the connection fails: the helper returns null and leaves
        // REQUEST_STATUS_IOEXCEPTION in mnRequestStatus.
        assertNull(request.RHttpRequestExecute(new DocRHttpRequest(screen, "http://127.0.0.1:1/", null, ""), RHttpRequest.RHTTPREQUEST_REQUEST_TYPE_GET));
        assertEquals(RHttpRequest.REQUEST_STATUS_IOEXCEPTION, request.mnRequestStatus);
    }
}
