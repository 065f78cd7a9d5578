package com.esri.arcgis.discovery.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public class JarUtil
{
	/**
	 * Creates an EJB jar file from a set of files.
	 * 
	 * @param filesToBeJarred Set of files to be jar'ed. Map of file name as key and its content
	 *        as the value.
	 * @return Byte array of the generated jar file.
	 * @throws Exception
	 */
	public static byte[] createEJBJarFile(Map<String, String> filesToBeJarred) throws Exception {
		byte[] jarFile = null;
		/* Create manifest file */
		Manifest manifest = createManifest();

		JarOutputStream jarOutputStream = null;

		try {
			ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
			jarOutputStream = new JarOutputStream(byteOutputStream, manifest);

			Set<String> jarredFiles = filesToBeJarred.keySet();
			Iterator<String> itr = jarredFiles.iterator();
			while (itr.hasNext()) {
				/* Create jar entry for the file */
				String targetPath = itr.next();
				jarOutputStream.putNextEntry(new JarEntry(ENTRY_PREFIX + targetPath));
				byte[] writerBytes = filesToBeJarred.get(targetPath).getBytes(Charset.forName(ENTRY_CONTENT_ENCODING));
				jarOutputStream.write(writerBytes, 0, writerBytes.length);

				/* Close the jar entry of the file */
				jarOutputStream.closeEntry();
			}
			jarOutputStream.flush();
			jarOutputStream.finish();
			/* Get the bytes of jar file */
			jarFile = byteOutputStream.toByteArray();
		} finally {
			if (jarOutputStream != null) {
				jarOutputStream.close();
			}
		}

		return jarFile;
	}

	/**
	 * Generates jar's manifest.
	 * 
	 * @return Manifest object.
	 * @throws Exception if an error occurs while generating the manifest.
	 */
	private static Manifest createManifest() throws Exception {
		InputStream manifestInputStream = null;
		Manifest mf = null;
		try {
			StringBuffer sb = new StringBuffer();
			sb.append(MANIFEST_HEADER);

			manifestInputStream = new ByteArrayInputStream(sb.toString().getBytes(
					MANIFEST_FILE_ENCODING));
			mf = new Manifest(manifestInputStream);
		} finally {
			if (manifestInputStream != null) {
				manifestInputStream.close();
			}
		}

		return mf;
	}

	/**
	 * Prefix of every entry name in the generated jar.
	 */
	private static final String ENTRY_PREFIX = decode("");

	/** Encoding of the entry contents. */
	private static final String ENTRY_CONTENT_ENCODING = decode("");

	/**
	 * Adds the given jar, and every entry of its manifest Class-Path attribute, to the class loader over the
	 * system class loader (which is no URLClassLoader since JDK 9), and makes that loader the context class
	 * loader of this thread and of the threads it starts.
	 * 
	 * @param jarPath
	 *        The abstract pathname of an existing jar file.
	 * @throws NoSuchMethodException
	 * @throws IOException
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 */
	public static void loadJar(final String jarPath) throws NoSuchMethodException, IOException,
			InvocationTargetException, IllegalAccessException {
		File libraryJarFile = new File(jarPath);

		JAR_LOADER.addURL(libraryJarFile.toURI().toURL());
		Thread.currentThread().setContextClassLoader(JAR_LOADER);

		JarURLConnection jarUrlConn = (JarURLConnection) new URL(JAR_URL_PREFIX + libraryJarFile.toURI().toURL() + JAR_URL_POSTFIX).openConnection();
		Attributes attributes = jarUrlConn.getMainAttributes();
		if (attributes != null) {
			String classPathAttribute = attributes.getValue(Attributes.Name.CLASS_PATH);
			if (classPathAttribute != null) {
				StringTokenizer tokenizer = new StringTokenizer(classPathAttribute, " ");
				while (tokenizer.hasMoreTokens()) {
					String sibling = tokenizer.nextToken();
					if (sibling.contains("")) {
						sibling = sibling.replace("", File.separator);
					} else if (sibling.contains("")) {
						sibling = sibling.replace("", File.separator);
					}

					File f = null;
					if (!new File(sibling).isAbsolute()) {
						/* relative path in the jar */
						String siblingPath = jarPath.substring(0, jarPath.lastIndexOf(File.separator) + 1) + sibling;
						f = new File(siblingPath).getCanonicalFile();
					} else {
						f = new File(sibling);
					}
					JAR_LOADER.addURL(f.toURI().toURL());
				}
			}
		}
	}

	/** The loader of the jars that loadJar adds. */
	private static final JarClassLoader JAR_LOADER = new JarClassLoader();

	private static class JarClassLoader extends URLClassLoader {
		JarClassLoader() {
			super(new URL[0], ClassLoader.getSystemClassLoader());
		}

		@Override
		protected void addURL(URL url) {
			super.addURL(url);
		}
	}

	/**
	 * Reverses the XOR masking of an embedded string.
	 */
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 49;
					break;
				case 1:
					key = 40;
					break;
				case 2:
					key = 47;
					break;
				case 3:
					key = 81;
					break;
				default:
					key = 104;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

	/** Parts of the URL used to read the jar's manifest. */
	private static final String JAR_URL_POSTFIX = decode("");
	private static final String URL_METHOD_NAME = decode("");
	private static final String JAR_URL_PREFIX = decode("");

	/** MANIFEST.MF file header contents. */
	private static final String MANIFEST_FILE_ENCODING = decode("");

	/** Encoding to be used when writing manifest file. */
	private static final String MANIFEST_HEADER = decode("");
}
