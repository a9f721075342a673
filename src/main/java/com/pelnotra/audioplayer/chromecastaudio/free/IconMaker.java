/*
 * Shows a full-screen dialog with a web view, either to cut a square picture out of the displayed
 * page or to pick up text selected in it. The mode in mApp.mIconMakerMode picks the start page and
 * which controls are set up: Icon and Album get the camera frame, Tags gets a tag spinner and
 * Lyrics gets lyric buttons, and the last two also get a metadata viewer. In camera mode, a drag
 * on the overlay moves the frame, a pinch resizes it, the capture button crops a screenshot to the
 * frame and scales it to iconSize, and tapping the preview saves it. Selected text comes back
 * asynchronously through SetWebViewTextSelection into tags. Dismissing the dialog tears down the
 * web view and drops the view references.
 */
package com.pelnotra.audioplayer.chromecastaudio.free;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v7.app.AppCompatDialog;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

public class IconMaker implements WebViewTextSelection {

    /**
     * Offset between the raw touch point and the frame's left/top margins, taken at ACTION_DOWN so
     * that a drag keeps the same spot of the frame under the finger.
     */
    private int _xDelta;
    private int _yDelta;
    private TextView bgtv;
    private TextView icontv;
    private ImageView icon;
    AppCompatDialog iconDialog;
    private Button capture;
    private FrameLayout webcontainer;
    private MyWebView myWebView;
    MainActivity mainActivity = null;
    /**
     * Last captured and scaled picture; null until a capture, and recycled on dismiss unless
     * saveIcon has taken it first.
     */
    Bitmap currentBitmap = null;
    /**
     * Text picked from the page, indexed by spinner position (0 to 5 from selected text, 6 the
     * page URL) and 7 for lyrics; a tagTextIndex of 8 is not a slot but means append to tags[7].
     */
    String[] tags = new String[8];
    /**
     * Slot that the next SetWebViewTextSelection callback writes to; it is set just before each
     * getSelectedText request.
     */
    int tagTextIndex = 0;
    private ToggleButton camera = null;
    private TextView metadata;
    private boolean textExpanded = false;
    private ScaleGestureDetector mScaleDetector;
    /**
     * Pinches multiply this factor, and the frame side is derived from it.
     */
    private float mScaleFactor = 3f;

    MuzigridApplication mApp;
    MusicRetriever.Item mItem;
    MuzigridApplication.PlayList mPlayList;

    /**
     * For the Album, Tags and Lyrics modes, which read mItem; mPlayList stays null, so Icon mode's
     * save needs the other constructor.
     */
    public IconMaker(MainActivity m, MusicRetriever.Item item) {
        mainActivity = m;
        mApp = m.mApp;
        // 96 dp converted to pixels: the side of the saved bitmap.
        iconSize = Utility.dp2p(m, 96);
        mItem = item;
    }

    int iconSize;

    /**
     * For Icon mode, whose save writes the playlist; mItem stays null, so the modes that build
     * URLs from the item need the other constructor.
     */
    public IconMaker(MainActivity m, MuzigridApplication.PlayList playList) {
        mainActivity = m;
        mApp = m.mApp;
        iconSize = Utility.dp2p(m, 96);
        mPlayList = playList;
    }

    public void dismissDialog() {
        if (isShowing()) {
            iconDialog.dismiss();
        }
    }

    public boolean isShowing() {
        return iconDialog != null && iconDialog.isShowing();
    }

    void showIconMaker() {
        // A second call while the dialog is up does nothing, so only one web view exists at a
        // time.
        if (iconDialog == null || !iconDialog.isShowing()) {
            // With a negative checksum and no album purchase, the restriction notice is shown
            // instead of the dialog.
            if (mApp.checksum < 0 && !mApp.HAS_SKU_ALBUM) {
                mainActivity.showRestriction();
            } else {
                mApp.mShowIconDialog = false;
                iconDialog = new AppCompatDialog(mainActivity);
                iconDialog.setContentView(R.layout.iconmaker);
                Window window = iconDialog.getWindow();
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                // Hiding the title is best effort; if the view is absent or not a TextView the
                // exception is swallowed.
                try {
                    ((TextView) iconDialog.findViewById(R.id.title)).setVisibility(View.GONE);
                } catch (Exception ee) {
                }
                webcontainer = (FrameLayout) iconDialog
                        .findViewById(R.id.vwebview);

                // The web view is created in code and added to the container; the dismiss listener
                // removes it again.
                myWebView = new MyWebView(mainActivity);
                webcontainer.addView(myWebView);
                myWebView.setWebViewClient(new WebViewClient());
                // Routes selected-text results back to SetWebViewTextSelection.
                myWebView.setTextSelectionReceiver(this);
                bgtv = (TextView) iconDialog.findViewById(R.id.iconbg);
                icontv = (TextView) iconDialog.findViewById(R.id.iconarea);
                icon = (ImageView) iconDialog.findViewById(R.id.icon);
                capture = (Button) iconDialog.findViewById(R.id.capturebutton);

                // Icon opens the image search page, Album searches images for the item's full
                // name, and Tags and Lyrics search for the name plus "Lyrics".
                switch (mApp.mIconMakerMode) {
                    case Icon: {
                        myWebView
                                .loadUrl("https://www.google.com/imghp");
                        setupIconMode();
                    }
                    break;

                    case Album: {
                        myWebView
                                .loadUrl("https://www.google.com/search?hl=en&site=imghp&tbm=isch&source=hp&q="
                                        + mItem
                                        .getFullName());
                        setupIconMode();
                    }
                    break;

                    case Tags: {
                        myWebView.loadUrl("https://www.google.com/#q=" + mItem.getFullName() + " Lyrics");
                        setupTagsMode();
                        setupMetadataViewer();
                    }
                    break;
                    case Lyrics: {
                        setupLyricsMode();
                        myWebView.loadUrl("https://www.google.com/#q=" + mItem.getFullName() + " Lyrics");
                        setupMetadataViewer();
                    }
                    break;
                }

                // Back leaves camera mode first, then steps back through the web history, and
                // closes the dialog only on the first page; camera is null in Tags and Lyrics
                // modes, hence the null check.
                iconDialog.findViewById(R.id.leftbutton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (camera != null && camera.isChecked())
                            camera.setChecked(false);
                        else {
                            if (myWebView.canGoBack())
                                myWebView.goBack();
                            else {
                                dismissDialog();
                            }
                        }
                    }
                });

                iconDialog.show();
                // The frame and the capture button start hidden and disabled; only the camera
                // toggle turns them on.
                bgtv.setVisibility(View.INVISIBLE);
                icontv.setVisibility(View.INVISIBLE);
                capture.setEnabled(false);
                iconDialog
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (mApp.mIconMakerMode == MuzigridApplication.IconMakerMode.Tags) ;

                                // Teardown runs on every dismiss, whether from back, save or
                                // setting lyrics: the page is blanked, history and cache are
                                // cleared, the view is destroyed and removed, and the view fields
                                // are nulled so nothing of the closed dialog is held.
                                mainActivity.cleanupIconMaker();

                                if (myWebView != null) {
                                    try {
                                        Log.e("+++++++", "===CLEARING WEBVIEW=======");

                                        myWebView.loadUrl("about:blank");
                                        myWebView.removeAllViews();
                                        myWebView.clearHistory();
                                        myWebView.clearView();
                                        myWebView.clearCache(true);
                                        myWebView.freeMemory();
                                        myWebView.destroy();
                                        Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(myWebView, (Object[]) null);
                                        webcontainer.removeAllViews();

                                        myWebView = null;
                                        mScaleDetector = null;
                                        icontv = null;
                                        webcontainer = null;
                                        myWebView = null;
                                        bgtv = null;
                                        icon = null;
                                        capture = null;
                                        camera = null;

                                        // A captured picture that was never saved is recycled
                                        // here; saved ones were handed off by nulling this field
                                        // first.
                                        if (currentBitmap != null) {
                                            currentBitmap.recycle();
                                            currentBitmap = null;
                                        }
                                        System.gc();

                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        });
            }
        }
    }

    /**
     * Both lyric buttons ask the web view for the current selection: blyrics replaces the stored
     * lyrics (index 7) and blyrics1 appends to them (index 8), so lyrics spread over several
     * selections can be joined.
     */
    private void setupLyricsMode() {
        iconDialog.findViewById(R.id.lyricsgroup).setVisibility(View.VISIBLE);
        iconDialog.findViewById(R.id.blyrics).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tagTextIndex = 7;
                myWebView.getSelectedText();
            }
        });

        iconDialog.findViewById(R.id.blyrics1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tagTextIndex = 8;
                myWebView.getSelectedText();
            }
        });

        iconDialog.findViewById(R.id.setLyrics).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (tags[7] != null && tags[7].length() == 0) {

                }

                // An ID3Data with only lyrics assigned is written to the item; the dialog then
                // closes and the lyrics view opens for the same item.
                ID3Data id3Data = new ID3Data() {
                    {
                        lyrics = tags[7];
                    }
                };
                Utility.setID3Data(mainActivity, mItem, id3Data);
                iconDialog.dismiss();
                mainActivity.showLyrics(mItem);
            }
        });
    }

    /**
     * Black box with rounded corners and a gray border that shows the last picked text; it
     * scrolls, and a tap toggles it between 300 dp and 110 dp tall.
     */
    private void setupMetadataViewer() {
        metadata = (TextView) iconDialog.findViewById(R.id.metadata);
        metadata.setVisibility(View.VISIBLE);
        GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF000000, 0xFF000000});
        shape.setCornerRadius(12);
        shape.setStroke(3, Color.LTGRAY);
        // setBackground exists from API 16; older releases need the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            metadata.setBackground(shape);
        else
            metadata.setBackgroundDrawable(shape);
        metadata.setMovementMethod(new ScrollingMovementMethod());
        metadata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textExpanded = !textExpanded;
                if (textExpanded)
                    Animations.expand(view, Utility.dp2p(mainActivity, 300));
                else
                    Animations.collapse(view, Utility.dp2p(mainActivity, 110));
            }
        });
    }

    private void setupTagsMode() {
        View group = iconDialog.findViewById(R.id.taglist);
        group.setVisibility(View.VISIBLE);
        iconDialog.findViewById(R.id.bsettag).setVisibility(View.VISIBLE);

        // Spinner positions match tags indexes, so "URL" at position 6 fills tags[6].
        String[] presets = {"Title", "Artist", "Album", "Genre", "Year", "Composer", "URL"};
        final Spinner dropdown = (Spinner) iconDialog.findViewById(R.id.taglist);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mainActivity, android.R.layout.simple_spinner_item, presets);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dropdown.setAdapter(adapter);
        // Preselects the slot that was asked for last.
        dropdown.setSelection(tagTextIndex);
        dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The URL is taken straight from the web view without a selection and leaves
                // tagTextIndex unchanged; the other entries request the selected text, which
                // arrives later in SetWebViewTextSelection.
                if (position == 6)
                    tags[6] = myWebView.getUrl();
                else {
                    tagTextIndex = position;
                    myWebView.getSelectedText();
                }

                metadata.append("\nNew line...");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }


    /**
     * Shows the frame and its touch surface and enables capture, or hides and disables them again.
     */
    private void enableCameraMode(boolean enable) {
        if (enable) {
            bgtv.setVisibility(View.VISIBLE);
            icontv.setVisibility(View.VISIBLE);
            capture.setEnabled(true);
            Toast.makeText(
                    mainActivity,
                    "Swipe on screen to move icon window, pinch to zoom. Click on capture button to capture icon.",
                    Toast.LENGTH_LONG).show();
        } else {
            bgtv.setVisibility(View.INVISIBLE);
            icontv.setVisibility(View.INVISIBLE);
            capture.setEnabled(false);
        }
    }

    /**
     * Camera controls: bgtv takes the touches, icontv is the red square frame, capture crops to
     * that frame, and icon shows and saves the result.
     */
    private void setupIconMode() {
        View cameragroup = iconDialog.findViewById(R.id.cameragroup);
        cameragroup.setVisibility(View.VISIBLE);
        View iconHolder = iconDialog.findViewById(R.id.iconholder);
        iconHolder.setVisibility(View.VISIBLE);
        // A nearly transparent fill keeps the page visible inside the frame.
        GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x11FFFFFF, 0x11FFFFFF});
        shape.setCornerRadius(12);
        shape.setStroke(3, Color.RED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            icontv.setBackground(shape);
        else
            icontv.setBackgroundDrawable(shape);
        mScaleDetector = new ScaleGestureDetector(mainActivity, new ScaleListener());
        bgtv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event goes to the scale detector first, and the same event then drives the
                // drag below.
                mScaleDetector.onTouchEvent(event);
                final int X = (int) event.getRawX();
                final int Y = (int) event.getRawY();
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams) icontv
                                .getLayoutParams();
                        // Example: frame leftMargin 40 and finger at raw X 100 give _xDelta 60;
                        // moving the finger to X 150 puts the frame at 90.
                        _xDelta = X - lParams.leftMargin;
                        _yDelta = Y - lParams.topMargin;
                        break;

                    // A second finger leaves the drag offsets as they were; its pinch is handled
                    // by the scale detector.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;

                    case MotionEvent.ACTION_MOVE:
                        int newX = X - _xDelta;
                        int newY = Y - _yDelta;

                        // Clamped to the container, so the frame never goes left of or above its
                        // origin nor past its right or bottom edge. Example: container width 720
                        // and frame width 90 turn newX 700 into 630.
                        if (newX < 0)
                            newX = 0;
                        if (newY < 0)
                            newY = 0;
                        MarginLayoutParams layoutParams = (MarginLayoutParams) icontv
                                .getLayoutParams();
                        if ((layoutParams.width + newX) > webcontainer.getWidth())
                            newX = webcontainer.getWidth() - layoutParams.width;
                        if ((layoutParams.height + newY) > webcontainer
                                .getHeight())
                            newY = webcontainer.getHeight() - layoutParams.height;


                        layoutParams.leftMargin = newX;
                        layoutParams.topMargin = newY;
                        icontv.setLayoutParams(layoutParams);
                        icontv.requestLayout();
                        break;
                }
                // Returning true for ACTION_DOWN is what keeps the later move events coming to
                // this listener.
                return true;
            }
        });
        camera = (ToggleButton) iconDialog
                .findViewById(R.id.toggle_camera);
        camera.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                enableCameraMode(isChecked);
            }
        });

        capture.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // When memory is low, the tap does nothing.
                if (mainActivity.isMemoryAvailable()) {
                    // Screenshot of the whole web container; the frame's margins serve as the crop
                    // origin within it.
                    Bitmap b = Utility.screenShot(webcontainer);

                    MarginLayoutParams layoutParams = (MarginLayoutParams) icontv
                            .getLayoutParams();
                    // The width is used for both sides, because the scale listener keeps the frame
                    // square.
                    Bitmap cropped = Bitmap.createBitmap(b, layoutParams.leftMargin,
                            layoutParams.topMargin, layoutParams.width,
                            layoutParams.width);
                    // Each intermediate bitmap is recycled as soon as the next one exists, so only
                    // the iconSize result is kept.
                    b.recycle();
                    // false turns off filtering while scaling.
                    b = Bitmap.createScaledBitmap(cropped, iconSize, iconSize, false);
                    cropped.recycle();
                    // Kept for saveIcon, and the preview shows the same bitmap.
                    currentBitmap = b;
                    BitmapDrawable bd = new BitmapDrawable(mainActivity.getResources(), b);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        icon.setBackground(bd);
                    else
                        icon.setBackgroundDrawable(bd);
                }
            }
        });

        // A tap and a long tap both save.
        icon.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                saveIcon();
                return true;
            }
        });

        icon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                saveIcon();
            }
        });

    }

    /**
     * In Icon mode the bitmap becomes the playlist's icon. In every other mode it is written as
     * the track's cover art. Either way, currentBitmap is cleared before the dialog is dismissed.
     * Before a capture there is nothing to save, and the dialog stays.
     */
    private void saveIcon() {
        if (currentBitmap == null)
            return;
        if (mApp.mIconMakerMode == MuzigridApplication.IconMakerMode.Icon) {
            String iconPath = mApp.saveBitmap(currentBitmap);
            mPlayList.setIcon(iconPath);
            mApp.setSaveRequired();
            // Nulling before dismiss stops the dismiss listener from recycling the bitmap that was
            // just saved.
            currentBitmap = null;
            iconDialog.dismiss();
        } else {
            mApp.addArtBitmap(currentBitmap);
            ID3Data id3Data = new ID3Data() {
                {
                    cover = currentBitmap;
                }
            };
            Utility.setID3Data(mainActivity, mItem, id3Data);
            currentBitmap = null;
            iconDialog.dismiss();

        }
        // Refresh runs after either branch, so the main screen shows the new icon or cover.
        mainActivity.refresh();
    }


    /**
     * Callback from MyWebView after getSelectedText; null or empty text leaves tags untouched and
     * only shows a hint.
     */
    @Override
    public void SetWebViewTextSelection(String text) {
        if (text == null || text.length() == 0) {
            Toast.makeText(mApp, "Select some text from browser and try again to set it as a Tag.", Toast.LENGTH_LONG).show();
            return;
        }
        Log.e("---TEXT", text);
        // Index 8 appends with no separator: "Verse one" followed by " verse two" gives "Verse one
        // verse two"; if tags[7] is still null, the text is stored as it is.
        if (tagTextIndex == 8)
            tags[7] = tags[7] == null ? text : tags[7] + text;
        else
            tags[tagTextIndex] = text;
        // Shows only the latest pick, not all collected tags.
        metadata.setText(text);
    }

    /**
     * Resizes the frame during a pinch.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mScaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 100.0f));
            // 30 pixels per unit of scale: the starting factor 3.0 gives 90 px.
            int newWidth = (int) (mScaleFactor * 30);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) icontv
                    .getLayoutParams();
            // The side is capped so the square stays in the container: first by the room below
            // topMargin, then by the room right of leftMargin if that is smaller. Example: height
            // 560 and topMargin 500 turn 90 into 60.
            if ((layoutParams.topMargin + newWidth) > webcontainer
                    .getHeight())
                newWidth = webcontainer.getHeight() - layoutParams.topMargin;
            if ((layoutParams.leftMargin + newWidth) > webcontainer
                    .getWidth()) {
                int newWidth1 = webcontainer
                        .getWidth() - layoutParams.leftMargin;
                if (newWidth1 < newWidth)
                    newWidth = newWidth1;
            }
            // Setting the height equal to the width keeps the frame square, which the capture crop
            // relies on.
            icontv.getLayoutParams().width = newWidth;
            icontv.getLayoutParams().height = newWidth;
            icontv.requestLayout();
            return true;
        }
    }

}
