/*
 * Checks how SchemaThing maps the sample XSD's types to the classes of the sample package, naming
 * each node by its type and element names joined with dots from the root complex type.
 */
package com.sysavio.marvin.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.sysavio.marvin.metadata.sample.Package;
import com.sysavio.marvin.metadata.sample.TTVSpec;
import com.sysavio.marvin.metadata.sample.Title;

import java.util.Arrays;

import org.junit.Test;

public class SchemaMappingTest {

    private static final String ROOT = "TTVSpecComplexType";
    private static final String PACKAGE = ROOT + ".PackageComplexType";
    private static final String TITLE = PACKAGE + ".TitleComplexType";

    /** The sample schema: a root with a package of titles; a title's episode is a title again. */
    @Test
    public void complexTypesOfTheSchemaMapToTheClassesOfThePackage() {
        SchemaThing schema = new SchemaThing("/schema/SampleSpec.xsd", "com.sysavio.marvin.metadata.sample");

        // The expected list is in plain string order of the full names, and the recursive episode
        // adds no entry beyond TITLE.
        assertEquals(Arrays.asList(ROOT, PACKAGE, PACKAGE + ".Name", TITLE, TITLE + ".HighDefinition", TITLE + ".Rating",
                TITLE + ".Runtime", TITLE + ".Text", ROOT + ".Version"), schema.getSchemaMapList());
        assertEquals(schema.getSchemaMapList(), schema.getClassMapList());
        assertEquals(Arrays.asList(ROOT, PACKAGE, TITLE), schema.getComplexSchemaMapList());
        assertEquals(Arrays.asList(PACKAGE + ".Name", TITLE + ".HighDefinition", TITLE + ".Rating", TITLE + ".Runtime",
                TITLE + ".Text", ROOT + ".Version"), schema.getSimpleSchemaMapList());

        // Objects map to nodes by their class, and the lookup by object returns the same node
        // instance as the lookup by name.
        assertEquals(ROOT, schema.getStringBySchemaNode(schema.getSchemaNodeByObject(new TTVSpec())));
        assertEquals(PACKAGE, schema.getStringBySchemaNode(schema.getSchemaNodeByObject(new Package())));
        assertSame(schema.getSchemaNodeByName(TITLE), schema.getSchemaNodeByObject(new Title()));
        // Simple types map to boxed Java classes: Runtime to Integer, Rating to Float and
        // HighDefinition to Boolean.
        assertSame(Integer.class, schema.getSchemaNodeByName(TITLE + ".Runtime").getMappedClass());
        assertSame(Float.class, schema.getSchemaNodeByName(TITLE + ".Rating").getMappedClass());
        assertSame(Boolean.class, schema.getSchemaNodeByName(TITLE + ".HighDefinition").getMappedClass());
    }
}
