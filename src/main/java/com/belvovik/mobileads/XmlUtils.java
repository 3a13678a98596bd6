package com.belvovik.mobileads;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlUtils {
	/**
	 * Skips the current XML tag from the supplied parser.
	 * @param parser The XML parser.
	 * @throws IOException If an IO error occurs.
	 * @throws XmlPullParserException If an parsing error occurs.
	 * @exception IllegalStateException Throws if the parser is not at a START_TAG
	 */
	public static void skipTag(XmlPullParser parser) throws IOException, XmlPullParserException {
		// The parser must be positioned on a START_TAG.
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException("Failed to skip " + parser.getName() + " tag: not a START_TAG");
		}
		
		// Skip until the END_TAG of the current one
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
				
			case XmlPullParser.START_TAG:
				depth++;
				break;
				
			default:
				break;
			}
		}
	}

	public static int getIntAttribute(XmlPullParser parser, String name) {
		String attrValue = parser.getAttributeValue(null, name);
		// A missing or empty attribute gives -1. A non-numeric value throws NumberFormatException.
		return !TextUtils.isEmpty(attrValue) ? Integer.valueOf(attrValue) : -1;
	}

	/**
	 * Reads a boolean from the supplied parser. If the text is invalid it will throw an exception.
	 * @param parser The parser.
	 * @param name The text is expected only from tags with this specified name.
	 * @return The boolean read.
	 * @throws IOException If an IO error occurs.
	 * @throws XmlPullParserException If an parsing error occurs.
	 * @exception IllegalArgumentException If the text parsed is not a valid boolean.
	 */
	public static boolean readBoolean(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, name);
		// readText returns null for an element with no text, such as <x/>. That reaches the final
		// else and throws.
		String text = readText(parser);
		parser.require(XmlPullParser.END_TAG, null, name);

		boolean value;
		if (!TextUtils.isEmpty(text))  {
			// Only "0" and "1" are accepted. Text like "true" throws NumberFormatException, which
			// is itself an IllegalArgumentException.
			int iBool = Integer.valueOf(text);
			if (iBool == 0) {
				value = false;
			} else if (iBool == 1) {
				value = true;
			}
			else {
				throw new IllegalArgumentException("Error parsing boolean: " + name + " == " + text);
			}
		} else {
			throw new IllegalArgumentException("Error parsing boolean: " + name + " == " + text);
		}
		
		return value;
	}

	public static String getStringAttribute(XmlPullParser parser, String name) {
		return parser.getAttributeValue(null, name);
	}
	
	public static String readString(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, name);
		String value = readText(parser);
		parser.require(XmlPullParser.END_TAG, null, name);
		return value;
	}
	
	public static int readInt(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, name);
		// Empty element text is null here, so parseInt throws NumberFormatException.
		String text = readText(parser);
		parser.require(XmlPullParser.END_TAG, null, name);
		return Integer.parseInt(text);
	}

	private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = null;
		// After TEXT, nextTag() moves to the END_TAG so the caller's require() passes. Without
		// text, the parser is already on END_TAG. The text is trimmed.
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText().trim();
			parser.nextTag();
		}
		return result;
	}

	/**
	 * Reads into a list the tags of the specified type.
	 * The current tag ({@code parser.getName()}) is expected, and replaced by the end tag.
	 * @param parser The XML parser.
	 * @param tagName The name of the tag we expect to be in the list
	 * @param clazz The type of the target class
	 * @return A list with the supported tags in the current parent tag, or null if there are none
	 *         or the class is not supported.
	 * @throws IOException If an IO error occurs.
	 * @throws XmlPullParserException If an parsing error occurs.
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> readList(XmlPullParser parser, String tagName, Class<T> clazz)
			throws IOException, XmlPullParserException {

		// Each matching child goes to its constructor, which must leave the parser on that child's
		// END_TAG. Otherwise the loop would stop at the wrong END_TAG.
		List<T> result = new ArrayList<>();
		
		// Read all tags
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			// Tag names are matched ignoring case.
			if (parser.getName().equalsIgnoreCase(tagName)) {
				T object = null;
				if (clazz.getName().equals(TrackingEvent.class.getName())) {
					object = (T)new TrackingEvent(parser);
				} else if (clazz.getName().equals(MediaFile.class.getName())) {
					object = (T)new MediaFile(parser);
				} else {
					// An unsupported class returns null at the first matching tag, leaving the
					// parser inside the parent.
					return null;
				}
				result.add(object);
			}
			else {
				// An unsupported tag - skip it
				skipTag(parser);
			}
		}

		// An empty list is returned as null.
		return result.size() > 0 ? result : null;
	}
}
