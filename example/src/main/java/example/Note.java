/*
 * The note carried by the REST services; JAXB reads and writes its public fields directly, under
 * the root element note.
 */
package example;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "note")
@XmlAccessorType(XmlAccessType.FIELD)
public class Note {
    public String id;
    public String text;
}
