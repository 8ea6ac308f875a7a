/*
 * Builds the bank-card screen and checks that ViewUtils.inject set its two view fields to the very
 * views found by their ids, and that it wired the submit button's click handler.
 */
package com.brivonix.bee.bee.bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.brivonix.bee.bee.AppTest;
import com.brivonix.bee.bee.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The xUtils stand-in's ViewUtils.inject, through a first-commit screen. */
public class ViewUtilsTest extends AppTest {

    @Test
    public void injectSetsFieldsAndWiresOnClick() {
        BankActivity bank = Robolectric.buildActivity(BankActivity.class).setup().get();
        assertSame(bank.findViewById(R.id.member_bank), bank.member_bank);
        assertSame(bank.findViewById(R.id.member_account), bank.member_account);
        // With no card number typed, the handler's validation toast is the only visible sign that
        // the click was bound.
        bank.findViewById(R.id.submit_bank_info).performClick();
        assertEquals("请输入您的银行卡号", ShadowToast.getTextOfLatestToast());
    }
}
