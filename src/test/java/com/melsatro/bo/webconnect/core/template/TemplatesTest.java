package com.melsatro.bo.webconnect.core.template;

import static org.junit.jupiter.api.Assertions.*;

import com.melsatro.bo.webconnect.core.inject.Injector;
import com.melsatro.bo.webconnect.core.inject.configuration.InjectorBuilder;
import com.melsatro.bo.webconnect.core.platform.AppModule;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TemplatesTest {
    @TempDir
    Path dir;

    Injector injector(String property, Path file) throws Exception {
        Path props = dir.resolve("app.properties");
        Files.writeString(props, "log.target=file\n" + (file == null ? "" : property + "=" + file + "\n"));
        return InjectorBuilder.createInjector(new AppModule() {
            protected void configureApplication() {
                loadProperties(props.toString());
            }
        });
    }

    Path write(String name, String content) throws Exception {
        return Files.writeString(dir.resolve(name), content);
    }

    @Test
    void freemarkerRendersTheTemplateFileWithTheModel() throws Exception {
        Path ftl = write("mail.ftl", "Dear ${customer.name}: <#list items as i>${i}<#sep>, </#list>.");
        FreemarkerTemplate template = injector("freemarkerTemplate.templateFile", ftl).getInstance(FreemarkerTemplate.class);
        Map<String, Object> model = Map.of("customer", Map.of("name", "Ann"), "items", List.of("a", "b"));
        assertEquals("Dear Ann: a, b.", template.transform(model));

        assertThrows(TemplateException.class, () -> template.transform(Map.of("items", List.of())), "missing value");
        write("mail.ftl", "Dear ${customer.name");
        assertThrows(TemplateException.class, () -> injector("freemarkerTemplate.templateFile", ftl)
                .getInstance(FreemarkerTemplate.class).transform(model), "syntax error");
        assertThrows(IllegalStateException.class, () -> injector(null, null).getInstance(FreemarkerTemplate.class).transform(model));
        assertThrows(IllegalStateException.class, () -> injector("freemarkerTemplate.templateFile", dir.resolve("none.ftl"))
                .getInstance(FreemarkerTemplate.class).transform(model));
    }

    @Test
    void mappingTemplateMapsTheSourceWithContextVariables() throws Exception {
        Path file = write("mapping.xml", "<mapping xmlns:ehi=\"urn:ehi\"><greeting>Dear <ehi:value-of select=\"/order/customer\"/>"
                + " (<ehi:value-of select=\"$channel\"/>)</greeting><dropped>x</dropped></mapping>");
        EHIMappingTemplate template = injector("ehiMappingTemplate.templateFile", file).getInstance(EHIMappingTemplate.class);
        String source = "<order><customer>Ann</customer></order>";
        assertEquals("Dear Ann (web)", template.transform(source, Map.of("channel", "web")));
        Map<String, Object> nullValue = new HashMap<>();
        nullValue.put("channel", null);
        assertEquals("Dear Ann (null)", template.transform(source, nullValue));
        assertThrows(TemplateException.class, () -> template.transform(source, null), "no $channel");
        assertThrows(TemplateException.class, () -> template.transform("<order>", Map.of("channel", "web")));

        write("mapping.xml", "<mapping><id><ehi:value-of select=\"count(//customer)\"/></id></mapping>");
        assertEquals("1", template.transform(source, null), "the template is reread on each call");
        assertThrows(IllegalStateException.class, () -> injector(null, null).getInstance(EHIMappingTemplate.class).transform(source, null));
    }

    @Test
    void triggerTemplateAppliesTriggersToTheDocument() throws Exception {
        Path file = write("triggers.xml", "<triggers><trigger when=\"/order/total &gt; 100\" target=\"/order/discount\" value=\"10\"/>"
                + "<trigger when=\"/order/total &gt; 500\" target=\"/order/status\" value=\"gold\"/></triggers>");
        EHITriggerTemplate template = injector("ehiTriggerTemplate.templateFile", file).getInstance(EHITriggerTemplate.class);
        String result = template.transform("<order><total>150</total><discount>0</discount><status>new</status></order>");
        assertTrue(result.contains("<discount>10</discount>") && result.contains("<status>new</status>"), result);
        assertFalse(result.startsWith("<?xml"), result);

        write("triggers.xml", "<triggers><trigger target=\"/order/[\" value=\"x\"/></triggers>");
        assertThrows(TemplateException.class, () -> template.transform("<order/>"));
        assertThrows(IllegalStateException.class, () -> injector("ehiTriggerTemplate.templateFile", dir.resolve("none.xml"))
                .getInstance(EHITriggerTemplate.class).transform("<order/>"));
    }

    @Test
    void expressionSubstitutesVariablesAndRejectsMalformedOnes() {
        Expression expression = new Expression();
        expression.setVariable("name", "Ann");
        expression.putAllVariables(Map.of("amount", 5, "x", "X"));
        assertEquals("Hi Ann, pay $5 {now", expression.evaluate("Hi ${name}, pay $${amount} {now"));
        assertEquals("a[X]", expression.evaluate("a[${name${x}]"), "a second ${ starts the name over");
        assertNull(expression.evaluate(null));
        assertEquals(" ", expression.evaluate(" "));
        for (String bad : new String[]{"a}b", "${name", "${missing}", "${}"}) {
            assertThrows(IllegalArgumentException.class, () -> expression.evaluate(bad), bad);
        }
    }
}
