/*
 * Holds the user's own avatar bitmap and notifies registered listeners whenever it changes. The
 * Bitmap overload and clearOwnAvatar also push the change to the XMPP layer, as Base64 JPEG text
 * or an empty string. The byte array overload only updates the local copy. Listeners are called
 * synchronously in registration order.
 */
package com.belrito.android.common.contacts.avatars;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.xmpp.OwnAvatarChangedListener;
import com.belrito.xmpp.android.core.util.ImageScaleUtils;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class OwnAvatarManager
{
    private Bitmap ownAvatar;
    private ArrayList<OwnAvatarChangedListener> avatarChangedListener = new ArrayList<OwnAvatarChangedListener>();

    public void addOwnAvatarChangedListener(OwnAvatarChangedListener listener)
    {
        avatarChangedListener.add(listener);
    }

    public void removeOwnAvatarChangedListener(OwnAvatarChangedListener listener)
    {
        avatarChangedListener.remove(listener);
    }

    public void clearOwnAvatar()
    {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        // Clearing needs a live XMPP connection. Offline, the avatar is kept and a toast says XMPP
        // is unavailable.
        if (app.isXmppConnected())
        {
            ownAvatar = null;
            // The empty string is what is sent to the XMPP layer in place of avatar data.
            updatePresenceAvatar("");
            for(OwnAvatarChangedListener listener : avatarChangedListener)
            {
                listener.onAvatarChanged();
            }
        }
        else
        {
            BackgroundToast.show(app, app.getString(R.string.xmpp_not_available));
        }
    }

    public void setOwnAvatar(byte[] avatar)
    {
        // Downscales the raw image bytes but publishes nothing, unlike the Bitmap overload.
        ownAvatar = ImageScaleUtils.getDownscaledAvatarBitmap(avatar);

        for(OwnAvatarChangedListener listener : avatarChangedListener)
        {
            listener.onAvatarChanged();
        }
    }

    public void setOwnAvatar(Bitmap avatar)
    {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        ownAvatar = avatar;
        String avatarStrBase64 = AvatarUtils.convertBitmapToString(avatar);
        updatePresenceAvatar(avatarStrBase64);
        for(OwnAvatarChangedListener listener : avatarChangedListener)
        {
            listener.onAvatarChanged();
        }
    }

    private void updatePresenceAvatar(String avatarStrBase64)
    {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        app.getXmppManager().updateOwnAvatar(avatarStrBase64);
    }


    /**
     * Shows the stored avatar, or the default avatar when none is set or it was cleared.
     */
    public void setOwnAvatar(ImageView avatar)
    {
        if(ownAvatar == null)
            avatar.setImageDrawable(AvatarUtils.getDefaultAvatarImage());
        else
            avatar.setImageBitmap(ownAvatar);
    }
}
