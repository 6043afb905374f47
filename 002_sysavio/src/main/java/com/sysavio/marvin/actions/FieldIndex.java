package com.sysavio.marvin.actions;

import com.ericsson.cms.me.service.dto.MEField;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * This class belongs specifically to the addition of a field, generating the corresponding indices
 *
 */
public class FieldIndex {

    private int index;

    public FieldIndex(int index) {
        this.index = index;
    }

    /**
     * Gives length - 1 entries, all 1 except index at position; a position outside that range
     * leaves every entry 1.
     */
    private List<Integer> getIndices(int position, int length) {

        List<Integer> indices = new ArrayList<>(length);
        for (int i = 0; i < length - 1; i++) {
            if (i == position) {
                indices.add(index);
            } else {
                indices.add(1);
            }
        }
        return indices;
    }

    /**
     * Calculates the indices for a given field, partially based on the position of the attribute
     * and the size of the xpath.
     *
     * @param field
     * @return list of indices
     */
    public List<Integer> getIndices(MEField field) {

        // Drops the attribute part; split keeps the empty string before the leading "/".
        // "/a/b/c/@id" gives ["", a, b, c], length 4, three indices; with position 1 and index 2
        // that is [1, 2, 1].
        String xpath = StringUtils.substringBefore(field.getXpath(), "/@");
        String[] tockens = xpath.split("/");
        int length = tockens.length;

        return getIndices(
                field.getIndexPosition(), length);
    }

    /**
     * Increments the current index
     */
    public void next() {

        this.index++;
    }
}
