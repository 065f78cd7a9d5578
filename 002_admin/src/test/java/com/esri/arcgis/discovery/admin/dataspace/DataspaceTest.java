/*
 * Exercises a dataspace tree read from XML, and the reporting of validation results. The first
 * test registers, finds and unregisters items, then checks that writing the tree to XML and
 * reading it again gives the same text. The second checks that only invalid results are picked out
 * and reported.
 */
package com.esri.arcgis.discovery.admin.dataspace;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.util.XMLUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class DataspaceTest {
    @Test
    void treeFromXmlRegisterFindUnregisterUnlessReferencedAndBackToXml() throws Exception {
        Dataspace dataspace = Dataspace.fromXml(XMLUtil.createXMLDocumentFromString("<items>"
                + "<item path='/db' type='IGNORE'><item path='/db/sales' type='IGNORE' id='s1' refCount='2'/></item>"
                + "<item path='/share' type='IGNORE'/></items>"));

        // /share is already in the XML, so registering it again reports EXISTS rather than adding
        // a duplicate.
        assertEquals(DataItemRegisterResult.EXISTS, dataspace.registerItem(new DataItem.Builder("/share", DataItemType.IGNORE).build()));
        assertEquals(DataItemRegisterResult.SUCCESS, dataspace.registerItem(new DataItem.Builder("/files/", DataItemType.IGNORE).build()));
        // The trailing slash of /files/ is dropped on registration, and lookup by files without a
        // leading slash still finds it.
        assertEquals("/files", dataspace.findItemByPath("files").getPath());
        assertEquals("/db/sales", dataspace.findItems(new DataItemFilter(DataItemFilter.FilterType.ID, null, null, "s1")).iterator().next().getPath());
        // Four items are present at this point, and this parent filter matches three of them.
        assertEquals(3, dataspace.findItems(new DataItemFilter(DataItemFilter.FilterType.PARENT, "", Collections.emptyList(), null)).size());
        assertEquals(DataItemUnregisterResult.HAS_REFERENCES, dataspace.unregisterItem("/db"));
        assertEquals(DataItemUnregisterResult.SUCCESS, dataspace.unregisterItem("/share"));
        // A second unregister of the same path reports DOES_NOT_EXIST rather than failing.
        assertEquals(DataItemUnregisterResult.DOES_NOT_EXIST, dataspace.unregisterItem("/share"));
        assertEquals(dataspace.toString(), Dataspace.fromXml(dataspace.toXml()).toString());
    }

    @Test
    void validationResultsNameTheInvalidItems() throws Exception {
        DataItemValidationResult valid = new DataItemValidationResult("db", "/data/db");
        valid.putIsValid(true);
        DataItemValidationResult invalid = new DataItemValidationResult("share", "/data/share");
        invalid.putMessage("unreachable");
        invalid.putIsValid(false);
        List<DataItemValidationResult> results = Arrays.asList(valid, invalid);

        assertEquals(Collections.singletonList(invalid), DataItemValidationResult.getAllInvalid(results));
        String text = DataItemValidationResult.convertToString(results, "m1");
        assertTrue(text.startsWith("IMPORT_SITE_DATA_STORE_VALIDATION_FAILED m1"));
        // Each invalid result's name, path and message appear run together in the text.
        assertTrue(text.contains("share/data/shareunreachable"));
        // With no invalid results the report is empty text, not a header alone.
        assertEquals("", DataItemValidationResult.convertToString(Collections.singletonList(valid), "m1"));
    }
}
