/*
 * Stand-in for NFC tags (devices): shadows of the tag technologies NfcF, NfcA and NfcV that
 * answer a command as a plain tag would, computed from the command and the tag's id. A tag that a
 * run or test has taken away fails as a lost tag does. Tag objects come from Robolectric's
 * android-all; Robolectric's own shadow connects and closes them.
 */
package stubs;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class NfcTagStandIn {
    /** Technology codes of android.nfc.Tag. */
    public static final int NFC_A = 1, NFC_F = 4, NFC_V = 5, NDEF_FORMATABLE = 7;

    private static final Set<String> takenAway = Collections.synchronizedSet(new HashSet<>());

    public static Tag tag(byte[] id, int... technologies) {
        Bundle[] extras = new Bundle[technologies.length];
        for (int i = 0; i < extras.length; i++)
            extras[i] = new Bundle();
        return Tag.createMockTag(id, technologies, extras, 0L);
    }

    public static void takeAway(Tag tag) {
        takenAway.add(Arrays.toString(tag.getId()));
    }

    public static void reset() {
        takenAway.clear();
    }

    static byte[] idOrLost(Tag tag) throws TagLostException {
        if (takenAway.contains(Arrays.toString(tag.getId())))
            throw new TagLostException("Tag was lost.");
        return tag.getId();
    }

    /** FeliCa: length, response code (command code + 1), IDm, then status flags 00 00. */
    @Implements(NfcF.class)
    public static class ShadowNfcF extends ShadowBasicTagTechnology {
        @RealObject NfcF mReal;

        @Implementation
        protected byte[] transceive(byte[] data) throws TagLostException {
            byte[] idm = idOrLost(mReal.getTag());
            // Unlike a real FeliCa card, every command gets only the IDm and two zero status
            // bytes, never PMm or block data.
            byte[] answer = new byte[2 + idm.length + 2];
            answer[0] = (byte) answer.length;
            answer[1] = (byte) (data[1] + 1);
            System.arraycopy(idm, 0, answer, 2, idm.length);
            return answer;
        }
    }

    /** Type 2 tag: READ (0x30, page) gives 16 bytes of memory from that page, the id on the first pages; other commands are acknowledged (0x0A). */
    @Implements(NfcA.class)
    public static class ShadowNfcA extends ShadowBasicTagTechnology {
        @RealObject NfcA mReal;

        @Implementation
        protected byte[] transceive(byte[] data) throws TagLostException {
            byte[] id = idOrLost(mReal.getTag());
            if (data[0] != 0x30)
                return new byte[] { 0x0A };
            byte[] memory = new byte[16];
            for (int i = 0; i < memory.length; i++) {
                int address = data[1] * 4 + i;
                // The bare id fills the first pages, whereas a real Type 2 tag keeps its UID there
                // together with check bytes.
                memory[i] = address < id.length ? id[address] : 0;
            }
            return memory;
        }
    }

    /** ISO 15693: flags 00, then for READ SINGLE BLOCK (0x20) the four bytes of an empty block. */
    @Implements(NfcV.class)
    public static class ShadowNfcV extends ShadowBasicTagTechnology {
        @RealObject NfcV mReal;

        @Implementation
        protected byte[] transceive(byte[] data) throws TagLostException {
            idOrLost(mReal.getTag());
            // Every block reads as zeros, and every other command gets a lone flags byte.
            return data[1] == 0x20 ? new byte[5] : new byte[1];
        }
    }
}
