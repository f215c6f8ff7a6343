/*
 * Checks the UIUtils rules that turn a start and end time in epoch seconds into a started, not
 * started or ended state and a countdown text, and checks how ParserUtils cleans search queries.
 */
package com.velnelin.bargains_tw.util;

import static org.junit.Assert.assertEquals;

import com.velnelin.bargains_tw.AppTestBase;

import org.junit.Test;

/** The start state and countdown rules the lists and detail pages show. */
public class DateRulesTest extends AppTestBase {
    private static final long DAY = 24 * 3600;
    /**
     * These are epoch seconds, the unit the UIUtils date methods are given here, taken once per
     * test instance so that every date in a test is offset from the same instant.
     */
    private final long now = System.currentTimeMillis() / 1000;

    @Test
    public void bargainCountdownFollowsTheDays() {
        assertEquals(Configs.IS_START.ALREADY_START, UIUtils.isBargainStart(now - DAY, now + 3 * DAY));
        assertEquals("已開始 剩 3 天", UIUtils.getBargainsDateCountdown(now - DAY, now + 3 * DAY));
        assertEquals("未開始 再 2 天", UIUtils.getBargainsDateCountdown(now + 2 * DAY, now + 3 * DAY));
        assertEquals(Configs.IS_START.ALREADY_END, UIUtils.isBargainStart(now - 5 * DAY, now - 2 * DAY));
        assertEquals("已結束", UIUtils.getBargainsDateCountdown(now - 5 * DAY, now - 2 * DAY));
    }

    @Test
    public void eshoppingWithoutBothDatesIsAlwaysOnSale() {
        assertEquals(Configs.IS_START.ALREADY_START, UIUtils.isEShoppingStart(-1, -1));
        assertEquals("", UIUtils.getEShoppingsDateCountdown(-1, -1));
        assertEquals("", UIUtils.getDateTimeString(-1));
        assertEquals(Configs.IS_START.NOT_START, UIUtils.isEShoppingStart(now + DAY, now + 2 * DAY));
        // An end only 60 seconds in the past already counts as ended, so the ended state does not
        // wait for a whole day to pass.
        assertEquals(Configs.IS_START.ALREADY_END, UIUtils.isEShoppingStart(now - 2 * DAY, now - 60));
    }

    @Test
    public void searchQueriesIgnoreBopomofoMarks() {
        assertEquals("外套", ParserUtils.ignoreCharactersForSearchQuery("外ㄊㄠˋ套"));
        assertEquals("", ParserUtils.ignoreCharactersForSearchQuery("ㄨㄞˋ"));
        assertEquals("一折", ParserUtils.ignoreCharactersForSearchQuery("一折"));
        // The first character here is the Bopomofo letter, not the Han numeral of the line above,
        // so it is dropped while the Han character stays.
        assertEquals("折", ParserUtils.ignoreCharactersForSearchQuery("ㄧ折"));
    }
}
