/*
 * Displays a shared screen on a SurfaceView inside a zoomable ScreenSharingLayout. The surface is
 * sized to fit the fragment's area at the sharing aspect ratio, and it can be scaled and panned
 * through the layout listener callbacks. showSharing makes the views visible and positions the
 * surface. The positioning step, run on the UI thread, sets isSharingSurfaceReady. A background
 * thread polls that flag before initialising and starting the engine. Until the first layout
 * change records the view size, positioning returns early, so the start waits for it. On tablets
 * the fragment also drives the chat options menu for the chat being shown.
 */
package com.belrito.android.common.sharing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.belrito.android.common.calls.controller.CommunicationEventsListener;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ScreenSharingInfo;
import com.belrito.android.common.fragments.BaseFragment;
import com.belrito.android.common.utils.ChatMenuUtils;
import com.belrito.android.utils.Log;
import com.belrito.uss.IUssCallbacksListener;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class ScreenSharingFragment extends BaseFragment implements View.OnClickListener, ScreenSharingLayoutListsner{
    private static final double DEFAULT_RATIO = 1.2222222; //Proportion: width/height

    private static final String TAG = Log.getTagUI(ScreenSharingFragment.class);

    private ClientCommonApplication app;

    /**
     * The field is static, so an aspect ratio reported for one sharing stays in effect for later
     * fragment instances.
     */
    private static double sharingRatio = DEFAULT_RATIO;

    private ChatBean currentChatBean;

    /**
     * Set only from the UI thread in setSurfacePosition and read by the SetSharing thread. Being
     * volatile lets that thread see the change.
     */
    private volatile boolean isSharingSurfaceReady;

    private ScreenSharingLayout sharingView;
    private SurfaceView sharingSurface;

    /**
     * Stays -1 until the layout listener first sees a bounds change, and setSurfacePosition does
     * nothing until both sizes are known.
     */
    private int layoutViewHeight = -1;
    private int layoutViewWidtht = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "[screen-sharing] onCreate");
        app = ClientCommonApplication.getInstance();
        super.onCreate(savedInstanceState);

        // The options menu is enabled only on tablets, matching the tablet-only inflation in
        // onCreateOptionsMenu.
        if (ClientCommonApplication.getInstance().isTablet()) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.screen_sharing_fragment, container, false);
        // The listener records the size of this root view, and that size is the area the surface
        // is fitted into.
        v.addOnLayoutChangeListener(onLayoutChangeListener);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "[screen-sharing] onViewCreated");
        sharingView = (ScreenSharingLayout)view.findViewById(R.id.screen_sharing);
        sharingSurface = (SurfaceView)view.findViewById(R.id.sharingView);
        // Both views stay hidden until showSharing makes them visible, and positioning is skipped
        // while the surface is hidden.
        sharingView.setVisibility(View.INVISIBLE);
        sharingSurface.setVisibility(View.INVISIBLE);

        sharingView.setOnClickListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (ClientCommonApplication.getInstance().isTablet()) {
            inflater.inflate(R.menu.xmpp_chat_menu, menu);
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // currentChatBean is null until showSharing has been called.
        ChatMenuUtils.onPrepareOptionsMenu(menu, currentChatBean, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ChatMenuUtils.handleCallItemSelected(item, currentChatBean, getActivity());
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void updateToolbar() {
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onClick(View v) {
        // A tap on the sharing area lets a parent fragment that handles call events update its
        // call control visibility.
        if (v == sharingView && getParentFragment() instanceof CommunicationEventsListener) {
            ((CommunicationEventsListener)ScreenSharingFragment.this.getParentFragment()).updateCallControlVisibility();
        }
    }

    // Part of Screen Sharing support
    public void showSharing(final IUssCallbacksListener screenSharingListener, final ChatBean chatBean) {
        // Requires a chat with sharing info, and it must be called on the UI thread because it
        // changes view visibility. The engine is started only when the chat has no active sharing
        // yet, so repeated calls just redisplay it.
        currentChatBean = chatBean;
        final ScreenSharingInfo info = chatBean.getScreenSharingInfo();
        final String url = info.getHost();
        final int port = info.getPort();
        final String room = info.getRoomId();
        final String title = chatBean.getTitle();

        Log.d(TAG, "[screen-sharing] showSharing chat: " + title + " room: " + room);

        sharingView.setVisibility(View.VISIBLE);
        sharingSurface.setVisibility(View.VISIBLE);
        setSurfacePosition(0, 0, 1);
        if (!chatBean.hasActiveSharing()) {
            //Wait for the surface on a separate thread, then init and start the sharing
            new Thread("SetSharing"){
                @Override
                public void run() {
                    // Polls every 200 ms until positioning has run at least once after the view
                    // size became known. Interrupts are ignored, so the thread keeps waiting.
                    while (!isSharingSurfaceReady) {
                        try {
                            sleep(200);
                        } catch (InterruptedException e) {
                            //ignored
                        }
                    }
                    app.getUnifiedScreenSharing().init(sharingSurface, room);
                    Log.d(TAG, "[screen-sharing] init surface " + sharingSurface.hashCode());
                    // The user string is the own full JID plus a device suffix, for example
                    // "jid;androidtablet" on a tablet.
                    String user = generateUser();
                    Log.d(TAG, "[screen-sharing] start " + url + " " + port + " " + title + " " + room);
                    app.getUnifiedScreenSharing().start(url, port, user, room, screenSharingListener);
                }
            }.start();
        }
    }

    private String generateUser() {
        StringBuilder user = new StringBuilder();
        user.append(app.getXmppManager().getOwnFullJid());
        user.append(";");
        if (app.isTablet()) {
            user.append("androidtablet");
        } else {
            user.append("androidphone");
        }
        return user.toString();
    }

    private void setSurfacePosition(final float dx, final float dy, final double scale) {
        View fragmentView = getView();
        // Does nothing without a view or while the surface is hidden.
        if (fragmentView != null && sharingSurface.getVisibility() == View.VISIBLE) {
            final int viewHeight = layoutViewHeight;
            final int viewWidth = layoutViewWidtht;

            Log.d(TAG, "[screen-sharing] holder - viewHeight: " + viewHeight + " viewWidth: " + viewWidth);

            if (viewHeight == -1 || viewWidth == -1) {
                return;
            }

            final ViewGroup.LayoutParams params = sharingSurface.getLayoutParams();
            Log.d(TAG, "[screen-sharing] surface  before width: " + params.width + " height: " + params.height);

            // Picks the limiting side. Example: in a 1000x600 area at the default ratio,
            // possibleWidth is 733, which is not above 1000, so the size is 733x600 and the
            // surface is centred at x=133. In a 600x1000 area, possibleWidth is 1222, so the size
            // is 600x490 and y is 255.
            int possibleWidth = (int)(viewHeight * sharingRatio);
            final boolean isPossibleWidthGreater = possibleWidth > viewWidth;
            final boolean isScaled = scale > 1;

            if (isPossibleWidthGreater) {
                params.width = (int) (viewWidth * scale);
                params.height = (int) (viewWidth * scale / sharingRatio);
            } else {
                params.width = (int) (viewHeight * scale * sharingRatio);
                params.height = (int) (viewHeight * scale);
            }

            // Geometry is computed on the calling thread, but the view changes are applied on the
            // UI thread.
            runOnUiThreadIfAttached(new Runnable() {
                @Override
                public void run() {
                    // When zoomed in, the drag offsets are applied as translations. At scale 1 the
                    // surface is centred along whichever side has room left over.
                    if (isScaled) {
                        sharingSurface.setTranslationX(dx);
                        sharingSurface.setTranslationY(dy);
                    } else if (isPossibleWidthGreater) {
                        sharingSurface.setX(0);
                        sharingSurface.setY((viewHeight - params.height)/2);
                    } else {
                        sharingSurface.setX((viewWidth - params.width)/2);
                        sharingSurface.setY(0);
                    }


                    sharingSurface.setLayoutParams(params);
                    sharingView.requestLayout();
                    Log.d(TAG, "[screen-sharing] setRemoteSurfacePosition LayoutParams after width: " + params.width + " height: " + params.height);
                    // The first completed positioning releases the SetSharing thread waiting in
                    // showSharing.
                    isSharingSurfaceReady = true;
                    Log.d(TAG, "[screen-sharing] setRemoteSurfaceReady " + true);
                }
            });
        }
    }

    @Override
    protected View getFocusPool() {
        return null;
    }

    public void onRatioUpdated(double ratio) {
        // Exact comparison, so only a changed ratio resets the zoom position and refits the
        // surface.
        if (ratio != sharingRatio) {
            sharingRatio = ratio;
            setSurfacePosition(0, 0, 1);
        }
    }

    @Override
    public void onScaleChanged(float newScale) {
        // The pan limits are taken from the sizes before this rescale is applied, and the surface
        // is re-fitted at the new scale with no offset.
        maxDx = sharingView.getWidth() - sharingSurface.getWidth();
        maxDy = sharingView.getHeight() - sharingSurface.getHeight();
        setSurfacePosition(0, 0, newScale);
    }

    /**
     * Negative bounds, as container size minus surface size, that onMoveEvent clamps the offsets
     * to.
     */
    private float maxDx = 0;
    private float maxDy = 0;
    @Override
    public void onMoveEvent(float dx, float dy, float scale) {
        int left = sharingSurface.getLeft();
        int top = sharingSurface.getTop();

        // Moves that would pull the left edge past zero are cancelled. Moves beyond the far edge
        // are snapped to maxDx. Example: container 1000, surface 2000, left 0, dx -1200: -1200 is
        // below -1000, so dx becomes maxDx.
        if (left + dx < 0) {
            if (left + dx < sharingView.getWidth() - sharingSurface.getWidth()) {
                dx = maxDx;
            }
        } else {
            dx = 0;
        }

        // Vertical clamping follows the same rule as the horizontal one, using maxDy.
        if (top + dy < 0) {
            if (top + dy < sharingView.getHeight() - sharingSurface.getHeight()) {
                dy = maxDy;
            }
        } else {
            dy = 0;
        }

        setSurfacePosition(dx, dy, scale);
    }


    private View.OnLayoutChangeListener onLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Acts only when the bounds actually change, so a layout pass that leaves the size
            // unchanged keeps the current zoom.
            if (top != oldTop || right != oldRight || bottom != oldBottom || left != oldLeft) {
                Log.d(TAG, "[screen-sharing] onLayoutChangeListener"
                        + " left " + left + " oldLeft " + oldLeft
                        + " top " + top + " oldTop " + oldTop
                        + " right " + right  + " oldRight " + oldRight
                        + " bottom " + bottom + " oldBottom " + oldBottom
                );
                layoutViewHeight = v.getHeight();
                layoutViewWidtht = v.getWidth();
                // Zoom and drag state are reset together with the surface refit, so the layout's
                // offsets match the unscaled surface.
                sharingView.resetScale();
                setSurfacePosition(0, 0, 1);
            }
        }
    };
}
