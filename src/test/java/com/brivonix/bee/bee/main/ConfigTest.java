package com.brivonix.bee.bee.main;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.brivonix.bee.bee.api.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Test
    public void defaultSchoolIsSavedInTheDatabaseAndReadBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Field instance = DatabaseHelper.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Config.defaultSchool = 0;
        assertEquals(0, Config.getDefaultSchool(context));
        Config.setDefaultSchool(context, 7);
        Config.defaultSchool = 0;
        assertEquals(7, Config.getDefaultSchool(context));
    }
}
