/*
 * Checks the XML helpers through what they return or throw. A SchemaValidator is built from an XSD
 * written to a JUnit temporary folder. It sorts documents given as a file, bytes or a string into
 * valid, schema-invalid or not well-formed, and attaches the errors it finds. An XMLMatcher
 * compares an expected document with an actual one. It accepts differences in indentation,
 * attribute order and empty-element form, and fails with a message naming the kind of difference.
 */
package com.melsatro.bo.webconnect.core.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XmlTest {
    @TempDir
    Path dir;

    @Test
    void schemaValidatorTellsValidInvalidAndMalformedDocuments() throws Exception {
        Path xsd = Files.writeString(dir.resolve("order.xsd"), "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
                + "<xs:element name=\"order\"><xs:complexType><xs:sequence><xs:element name=\"qty\" type=\"xs:int\"/>"
                + "</xs:sequence><xs:attribute name=\"id\" use=\"required\"/></xs:complexType></xs:element></xs:schema>");
        SchemaValidator validator = new SchemaValidator(xsd.toFile());

        XMLValidationResult valid = validator.validate(Files.writeString(dir.resolve("ok.xml"), "<order id=\"1\"><qty>2</qty></order>").toFile());
        assertTrue(valid.isValid() && valid.isWellFormedXML());
        assertNull(valid.getErrors());

        XMLValidationResult invalid = validator.validate("<order>\n<qty>two</qty></order>".getBytes(StandardCharsets.UTF_8));
        assertFalse(invalid.isValid());
        assertTrue(invalid.isWellFormedXML());
        assertTrue(invalid.getErrors().size() >= 2, "every error is collected: " + invalid.getErrors());
        assertEquals(2, invalid.getErrors().get(invalid.getErrors().size() - 1).getLine());

        XMLValidationResult malformed = validator.validate("<order id=\"1\">" + "\n".repeat(1200) + "<qty>2</order>");
        assertFalse(malformed.isValid() || malformed.isWellFormedXML());
        assertEquals(1, malformed.getErrors().size());
        assertTrue(malformed.getErrors().get(0).toString().startsWith("1201:"), malformed.getErrors().toString());

        Path dtd = Files.writeString(dir.resolve("order.dtd"), "<!ENTITY qty \"2\">");
        // The qty entity is declared only in the external DTD. If that DTD is not read, the
        // reference cannot be resolved and the document must not validate.
        XMLValidationResult external = validator.validate("<!DOCTYPE order SYSTEM \"" + dtd.toUri() + "\"><order id=\"1\"><qty>&qty;</qty></order>");
        assertFalse(external.isValid(), "external DTDs are not read");

        // A truncated schema and a missing input file must raise XMLException instead of giving a
        // result.
        assertThrows(XMLException.class, () -> new SchemaValidator(Files.writeString(dir.resolve("bad.xsd"), "<xs:schema").toFile()));
        assertThrows(XMLException.class, () -> validator.validate(dir.resolve("none.xml").toFile()));
    }

    /**
     * Shared expected document: two attributes, one text child and one empty element.
     */
    static final String EXPECTED = "<a x=\"1\" y=\"2\"><b>t</b><c/></a>";

    @Test
    void xmlMatcherMatchesIgnoringIndentationAndAttributeOrder() {
        // The assertion is that match() returns without throwing, so <c></c> must count as equal
        // to <c/>. An actual document that cannot be parsed fails already in the constructor.
        new XMLMatcher(EXPECTED, "<a y=\"2\" x=\"1\">\n  <b>t</b>\n  <c></c>\n</a>").match();
        assertThrows(XMLException.class, () -> new XMLMatcher(EXPECTED, "<a>"));
    }

    @Test
    void xmlMatcherReportsEachKindOfDifference() {
        // Each key differs from EXPECTED in exactly one way, and its value is the start of the
        // expected message. The trailing space inside b must count as a text difference even
        // though indentation between elements is ignored. Text added inside c is reported as an
        // additional node.
        Map<String, String> differences = Map.of(
                "<a x=\"1\" y=\"2\"><b>t</b><d/></a>", "element names do not match",
                "<a x=\"1\"><b>t</b><c/></a>", "attribute counts do not match",
                "<a x=\"1\" z=\"2\"><b>t</b><c/></a>", "attribute names do not match",
                "<a x=\"1\" y=\"3\"><b>t</b><c/></a>", "attribute values do not match",
                "<a x=\"1\" y=\"2\"><b>t </b><c/></a>", "text content do not match",
                "<a x=\"1\" y=\"2\"><b><t/></b><c/></a>", "node types do not match",
                "<a x=\"1\" y=\"2\"><b>t</b><c/><c/></a>", "additional node found",
                "<a x=\"1\" y=\"2\"><b>t</b></a>", "expected node not found",
                "<a x=\"1\" y=\"2\"><b>t</b><c>u</c></a>", "additional node found");
        differences.forEach((actual, message) -> {
            XMLMatcher.XMLNotMatchException e = assertThrows(XMLMatcher.XMLNotMatchException.class,
                    () -> new XMLMatcher(EXPECTED, actual).match(), actual);
            assertTrue(e.getMessage().startsWith(message), actual + ": " + e.getMessage());
        });
    }
}
