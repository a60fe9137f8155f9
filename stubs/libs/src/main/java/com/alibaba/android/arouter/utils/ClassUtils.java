// Replacement of ARouter's dex-scanning class in this project: there are no dex files on the JVM (Robolectric),
// so the route classes that arouter-compiler generated are listed from the class loader's folders and jars.
package com.alibaba.android.arouter.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ClassUtils {

    /** The names of the classes directly in the package. */
    public static Set<String> getFileNameByPackageName(Context context, String packageName) throws IOException {
        String dir = packageName.replace('.', '/') + "/";
        Set<String> classNames = new HashSet<>();
        Enumeration<URL> urls = ClassUtils.class.getClassLoader().getResources(dir);
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            if ("jar".equals(url.getProtocol())) {
                JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    String name = entries.nextElement().getName();
                    if (name.startsWith(dir) && name.endsWith(".class") && name.indexOf('/', dir.length()) < 0) {
                        classNames.add(name.substring(0, name.length() - 6).replace('/', '.'));
                    }
                }
            } else {
                String[] names;
                try {
                    names = new File(url.toURI()).list();
                } catch (URISyntaxException e) {
                    throw new IOException(e);
                }
                for (String name : names == null ? new String[0] : names) {
                    if (name.endsWith(".class")) {
                        classNames.add(packageName + "." + name.substring(0, name.length() - 6));
                    }
                }
            }
        }
        return classNames;
    }
}
