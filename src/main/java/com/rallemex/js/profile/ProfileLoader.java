package com.rallemex.js.profile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the file lists of jsb (XML) and jsb2 (JSON) build profiles.
 */
public class ProfileLoader {

	/**
	 * Returns the include names of the chosen targets of a jsb profile, in document order.
	 *
	 * @param jsbPath the profile file
	 * @param profiles the target names, or null for every target
	 * @return the include names as written in the profile
	 * @throws SAXException
	 * @throws IOException
	 */
	public static String[] getIncludes(String jsbPath, final String[] profiles) throws SAXException, IOException {
		final List includes = new ArrayList();
		DefaultHandler handler = new DefaultHandler() {
			private boolean chosen;

			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				if("target".equals(qName)) {
					chosen = isChosen(attributes.getValue("name"), profiles);
				} else if(chosen && "include".equals(qName)) {
					includes.add(attributes.getValue("name"));
				}
			}
		};
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(new File(jsbPath), handler);
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
		return (String[])includes.toArray(new String[includes.size()]);
	}

	/**
	 * Returns path + text of the file includes of the chosen packages of a jsb2 profile, in order.
	 *
	 * @param jsb2Path the profile file
	 * @param profiles the package names, or null for every package
	 * @return the file paths as written in the profile
	 * @throws IOException
	 */
	public static String[] getFiles(String jsb2Path, String[] profiles) throws IOException {
		String json = new String(Files.readAllBytes(new File(jsb2Path).toPath()), "UTF-8");
		List files = new ArrayList();
		Context cx = Context.enter();
		try {
			Scriptable root = (Scriptable)cx.evaluateString(cx.initStandardObjects(), "(" + json + ")", jsb2Path, 1, null);
			Scriptable[] pkgs = elements(root, "pkgs");
			for(int i=0; i<pkgs.length; ++i) {
				if(isChosen(get(pkgs[i], "name"), profiles)) {
					Scriptable[] includes = elements(pkgs[i], "fileIncludes");
					for(int j=0; j<includes.length; ++j) {
						files.add(get(includes[j], "path") + get(includes[j], "text"));
					}
				}
			}
		} finally {
			Context.exit();
		}
		return (String[])files.toArray(new String[files.size()]);
	}

	private static boolean isChosen(String name, String[] profiles) {
		return profiles == null || Arrays.asList(profiles).contains(name);
	}

	/**
	 * Returns a property as text, an empty string when it is missing.
	 */
	private static String get(Scriptable obj, String name) {
		Object value = ScriptableObject.getProperty(obj, name);
		return value instanceof String ? (String)value : "";
	}

	/**
	 * Returns the objects of an array property, none when it is missing.
	 */
	private static Scriptable[] elements(Scriptable obj, String name) {
		Object value = ScriptableObject.getProperty(obj, name);
		if(!(value instanceof Scriptable)) {
			return new Scriptable[0];
		}
		Scriptable array = (Scriptable)value;
		int length = (int)Context.toNumber(ScriptableObject.getProperty(array, "length"));
		Scriptable[] elements = new Scriptable[length];
		for(int i=0; i<length; ++i) {
			elements[i] = (Scriptable)ScriptableObject.getProperty(array, i);
		}
		return elements;
	}
}
