/*
 * Checks CallManager's number rules on a plain instance, with no activity: adding and removing the
 * prefix, refusing 184 and 186, and which numbers may take the prefix.
 */
package jp.ne.jaldero.tccphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CallManagerTest {
    private final CallManager callManager = new CallManager(null);

    @Test
    public void prefixIsAddedOnceAndRemovedOnlyAtTheStart() {
        assertEquals("00376920312345678", callManager.addPrefixToNumber("0312345678"));
        // Adding is idempotent: a number that already begins with 0037692 comes back unchanged.
        assertEquals("00376920312345678", callManager.addPrefixToNumber("00376920312345678"));
        assertEquals("0312345678", callManager.delPrefixToNumber("00376920312345678"));
        // Removal strips the prefix only at the start, so 0312340037692, which holds it at the
        // end, is kept whole.
        assertEquals("0312340037692", callManager.delPrefixToNumber("0312340037692"));
    }

    @Test
    public void numbersStartingWith184Or186AreRefused() {
        assertTrue(callManager.is184or186("1840312345678"));
        assertTrue(callManager.is184or186("1860312345678"));
        // 184 in the middle of a number does not count.
        assertFalse(callManager.is184or186("0311840000"));
    }

    @Test
    public void serviceFreeDialInternationalAndSharpNumbersCantTakePrefix() {
        assertFalse(callManager.canPrefix("110"));
        // 110 is refused but 1100 is not, so the refusal depends on the whole number, not on its
        // first digits.
        assertTrue(callManager.canPrefix("1100"));
        assertFalse(callManager.canPrefix("0120123456"));
        assertFalse(callManager.canPrefix("0012345"));
        // 00 followed by more digits is refused while 001 alone passes, and a number starting with
        // # is refused.
        assertTrue(callManager.canPrefix("001"));
        assertFalse(callManager.canPrefix("#31#"));
    }
}
