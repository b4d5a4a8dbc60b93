package com.belrito.android.common.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.widget.ImageView;

import com.belrito.android.common.chat.Smiley;
import com.welmelin.android.common.util.SmileyHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmileyAdapterTest {

    /** The chat's smiley grid: the smileys of res/xml, each with its image, and typed smileys becoming them. */
    @Test
    public void gridShowsTheSmileysOfTheLists() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SmileyHelper.initSmileysMap(app);
        Smiley[] smileys = SmileyHelper.getSmilys();
        SmileyAdapter adapter = new SmileyAdapter(app, smileys);

        assertEquals(smileys.length, adapter.getCount());
        assertEquals("smile", adapter.getItem(0).getKey());
        assertEquals(":)", adapter.getItem(0).getText());
        for (int i = 0; i < adapter.getCount(); i++) {
            ImageView image = (ImageView) adapter.getView(i, null, null);
            assertNotNull(adapter.getItem(i).getKey(), image.getDrawable());
        }
        assertEquals("Hi&nbsp;<img src='smile'/>", SmileyHelper.strToHtml("Hi :-)"));
    }
}
