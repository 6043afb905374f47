package com.sysavio.marvin;

import com.sysavio.cms.rules.customrules.CustomRule;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Builds the plug-in jar of custom rules that someone extending the product would ship, before any
 * test runs (the engine scans ${com.sysavio.cms.product.dir}/plugins/rules once, when it first
 * loads): a validation rule and a normalization rule, compiled from source, listed in the jar's
 * RULES-INF lookup files. Registered as a listener of the test run in the build.
 */
public class RulesPlugin extends RunListener {

    public static final String VALIDATION_RULE = "plugin.rules.NameLongerThan";
    public static final String NORMALIZATION_RULE = "plugin.rules.SetFieldValue";

    private static final String VALIDATION_SOURCE = String.join("\n",
            "package plugin.rules;",
            "import com.sysavio.cms.rules.customrules.*;",
            "import com.sysavio.cms.rules.customrules.CustomRuleParameter.ParameterDataType;",
            "import java.util.*;",
            "/** Holds when the title's name, spaces left out or not, is longer than the given length. */",
            "public class NameLongerThan implements CustomValidationRule {",
            "  public String getName(Locale locale) { return \"Name longer than\"; }",
            "  public List<CustomRuleParameter> getParameters(Locale locale) {",
            "    return Arrays.asList(new CustomRuleParameter(\"length\", \"Length\", ParameterDataType.INTEGER),",
            "        new CustomRuleParameter(\"ignoreSpaces\", \"Ignore spaces\", ParameterDataType.BOOLEAN));",
            "  }",
            "  public boolean evalulteCriteria(Map<String, Object> parameters, com.sysavio.watchpoint.pmm.entities.Title title) {",
            "    String name = (Boolean) parameters.get(\"ignoreSpaces\") ? title.getName().replace(\" \", \"\") : title.getName();",
            "    return name.length() > (Integer) parameters.get(\"length\");",
            "  }",
            "}");

    private static final String NORMALIZATION_SOURCE = String.join("\n",
            "package plugin.rules;",
            "import com.sysavio.cms.rules.customrules.*;",
            "import com.sysavio.cms.rules.customrules.CustomRuleParameter.ParameterDataType;",
            "import com.sysavio.marvin.udt.RuleResults;",
            "import com.sysavio.watchpoint.pmm.entities.Title;",
            "import java.util.*;",
            "/** Sets a field of the title's TITLE asset. */",
            "public class SetFieldValue implements CustomNormalizationRule {",
            "  public String getName(Locale locale) { return \"Set field value\"; }",
            "  public List<CustomRuleParameter> getParameters(Locale locale) {",
            "    return Arrays.asList(new CustomRuleParameter(\"xpath\", \"Field\", ParameterDataType.STRING),",
            "        new CustomRuleParameter(\"value\", \"Value\", ParameterDataType.STRING));",
            "  }",
            "  public RuleResults runRule(Map<String, Object> parameters, Title title) {",
            "    title.getAssets(\"TITLE\").get(0).updateFieldValue((String) parameters.get(\"xpath\"), (String) parameters.get(\"value\"));",
            "    RuleResults results = new RuleResults(title);",
            "    results.setModified(true);",
            "    return results;",
            "  }",
            "}");

    @Override
    public void testRunStarted(Description description) throws Exception {
        String productDir = System.getProperty("com.sysavio.cms.product.dir");
        if (productDir == null) {
            return;
        }
        Path sources = Files.createTempDirectory("rules-plugin");
        Path validation = write(sources.resolve("plugin/rules/NameLongerThan.java"), VALIDATION_SOURCE);
        Path normalization = write(sources.resolve("plugin/rules/SetFieldValue.java"), NORMALIZATION_SOURCE);
        String classPath = Paths.get(CustomRule.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (compiler.run(null, null, null, "-classpath", classPath, "-d", sources.toString(), validation.toString(),
                normalization.toString()) != 0) {
            throw new IllegalStateException("the custom rules of the plug-in do not compile");
        }
        File jar = new File(productDir, "plugins/rules/rules-plugin.jar");
        jar.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            for (String name : Arrays.asList("plugin/rules/NameLongerThan.class", "plugin/rules/SetFieldValue.class")) {
                entry(out, name, Files.readAllBytes(sources.resolve(name)));
            }
            entry(out, "RULES-INF/com.sysavio.cms.rules.customrules.CustomValidationRule", VALIDATION_RULE.getBytes(StandardCharsets.UTF_8));
            entry(out, "RULES-INF/com.sysavio.cms.rules.customrules.CustomNormalizationRule",
                    NORMALIZATION_RULE.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Path write(Path file, String content) throws Exception {
        Files.createDirectories(file.getParent());
        return Files.write(file, content.getBytes(StandardCharsets.UTF_8));
    }

    private static void entry(JarOutputStream out, String name, byte[] content) throws Exception {
        out.putNextEntry(new JarEntry(name));
        out.write(content);
        out.closeEntry();
    }
}
