package unnamed;

import java.io.IOException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

// kXML pull parser keeping the current event in fields the widgets read
public final class AttributeReader extends KXmlParser {
	public String tagName;
	public int eventType;
	public int depth;

	public int next() throws XmlPullParserException, IOException {
		eventType = super.next();
		tagName = getName();
		depth = getDepth();
		return eventType;
	}
}
