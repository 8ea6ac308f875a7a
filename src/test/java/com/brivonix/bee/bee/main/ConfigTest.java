/*
 * Checks that Config.setDefaultSchool persists: the default school starts at 0, and after the
 * field Config.defaultSchool is cleared, getDefaultSchool still returns 7 from storage rather than
 * from the field.
 */
package com.brivonix.bee.bee.main;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.brivonix.bee.bee.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ConfigTest extends AppTest {

    @Test
    public void defaultSchoolIsSavedInTheDatabaseAndReadBack() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(0, Config.getDefaultSchool(context));
        Config.setDefaultSchool(context, 7);
        Config.defaultSchool = 0;
        assertEquals(7, Config.getDefaultSchool(context));
    }
}
