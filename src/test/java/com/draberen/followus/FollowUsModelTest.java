package com.draberen.followus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import com.mitara.mover.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FollowUsModelTest {

    @Test
    public void itemsPairEachTitleWithItsContent() {
        Context context = RuntimeEnvironment.getApplication();
        FollowUsModel model = new FollowUsModel(context);
        assertEquals(3, model.getCount());
        assertEquals(context.getString(R.string.follow_weixin_title), model.getItem(0).title);
        assertEquals(context.getString(R.string.follow_website_content), model.getItem(2).content);
        assertNull(model.getItem(3));
    }
}
