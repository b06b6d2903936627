/*
 * Checks that SelectOption reads its fields from lenient JSON, falls back to defaults for null or
 * empty input, and that its chained setters read back the values they set.
 */
package com.prirarel.channel.global.auth;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectOptionTest {

    @Test
    public void readsOptionsFromJson() throws Exception {
        // JSONObject accepts unquoted keys and single-quoted strings. switchAccount:'yes' is not a
        // boolean and reads as false. The numbers in bindPlatform come back as strings.
        SelectOption option = new SelectOption(new JSONObject(
                "{bind:true, switchAccount:'yes', bindPlatform:[1, 'FB'], close:false, language:'de', gameId:'k1d2'}"));
        assertTrue(option.isBind());
        assertFalse(option.isSwitchAccount());
        assertEquals(Arrays.asList("1", "FB"), option.getBindPlatforms());
        // Platform matching ignores case, so "fb" matches "FB", while an empty name matches
        // nothing.
        assertTrue(option.isPlatformBind("fb"));
        assertFalse(option.isPlatformBind(""));
        // hasCloseEnable only tells whether "close" is present. Here it is present but false.
        assertTrue(option.hasCloseEnable());
        assertFalse(option.isCloseEnable());
        assertEquals("de", option.getLanguage());
        assertEquals("k1d2", option.getGameId());

        // A null JSON object gives false flags, a null platform list and an empty game id. An
        // empty bindPlatform array also gives a null list.
        SelectOption empty = new SelectOption(null);
        assertFalse(empty.isBind() || empty.hasCloseEnable() || empty.isPlatformBind("FB"));
        assertNull(empty.getBindPlatforms());
        assertNull(new SelectOption(new JSONObject("{bindPlatform:[]}")).getBindPlatforms());
        assertEquals("", empty.getGameId());
    }

    @Test
    public void settersReadBack() {
        SelectOption option = new SelectOption(null).setBind(true).setCloseEnable(true).setLanguage("ja")
                .setBindPlatforms(List.of("Email", "Twitter"));
        assertTrue(option.isBind());
        assertTrue(option.isCloseEnable());
        assertEquals("ja", option.getLanguage());
        assertEquals(List.of("Email", "Twitter"), option.getBindPlatforms());
        // The setters return the option itself, so they chain. Bound-platform lookup stays
        // case-insensitive for values set this way.
        assertTrue(option.isPlatformBind("twitter"));
    }
}
