// Build step, run by pom.xml in generate-sources (Java single-file program, the Jetifier on its class path):
// unpacks the AARs that Maven copied to target/aar/{main,test} (classes into target/classes or target/test-classes,
// main resources to target/aar-res), jetifies SmartRefreshLayout, makes the AAR resources acceptable to aapt1,
// runs Debian's aapt (R classes for every package, target/resources.ap_), writes Robolectric's test_config and
// a copy of android-all without its Kotlin module files (kotlinc 1.7 rejects them).
// Arguments: basedir, target dir, app package, android-all jar.

import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

@SuppressWarnings("deprecation")
public class AndroidPrep {
    /**
     * An AAR whose file name without ".aar" starts with one of these prefixes goes through the
     * Jetifier before it is unpacked. The match uses startsWith, so a versioned name such as
     * "refresh-layout-kernel-<version>" also matches.
     */
    static final Set<String> JETIFY = Set.of("refresh-layout-kernel");
    static final Pattern ID_REF = Pattern.compile("@\\+?id/([\\w.]+)");
    /**
     * Matches `<id name="x"/>` and `<id name="x"></id>` in a values file. fixValues rewrites both
     * into the `<item type="id">` form.
     */
    static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
    /**
     * Matches an <attr> tag whose name starts with "android:", up to its first ">". FORMAT is then
     * applied only inside that tag.
     */
    static final Pattern ANDROID_ATTR = Pattern.compile("<attr\\s[^>]*name=\"android:[^>]*>");
    static final Pattern FORMAT = Pattern.compile("\\s+format=\"[^\"]*\"");
    /**
     * The first package attribute in an AAR manifest names a package that aapt must also write an
     * R class for.
     */
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] a) throws Exception {
        // Arguments are read by position, and a missing one throws. a[3] is only read at the end,
        // so a missing fourth argument fails after aapt has already run.
        Path base = Paths.get(a[0]), target = Paths.get(a[1]);
        String appPackage = a[2];
        List<Path> resDirs = new ArrayList<>();
        // The app's own resource dirs go into resDirs first, so they come first among aapt's -S
        // options. Each one is added only if it exists.
        for (String dir : new String[]{"src/main/res", "stubs/libs/res"})
            if (Files.isDirectory(base.resolve(dir))) resDirs.add(base.resolve(dir));
        // The TreeSet sorts and removes duplicates, so --extra-packages gets the same order on
        // every run.
        Set<String> packages = new TreeSet<>(List.of("com.solvotra.qudou", "com.zhusx.core"));

        // Main is handled before test. Test AARs only add classes, to test-classes without Kotlin
        // module files. Resources and manifest packages come from main AARs only.
        for (String scope : new String[]{"main", "test"}) {
            Path classes = target.resolve(scope.equals("main") ? "classes" : "test-classes");
            for (Path aar : find(target.resolve("aar/" + scope), ".aar")) {
                String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
                // The jetified copy is used for the rest of this pass. name, and so the aar-res
                // output dir, still comes from the original file name.
                if (JETIFY.stream().anyMatch(name::startsWith)) aar = jetify(aar, target.resolve("aar/jetified"));
                Path res = target.resolve("aar-res/" + name);
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        String n = e.getName();
                        // classes.jar and every jar under libs/ are merged into the same class
                        // dir. AARs come in sorted path order, so when two jars hold the same
                        // entry, the later one overwrites it.
                        if (n.equals("classes.jar") || n.startsWith("libs/") && n.endsWith(".jar")) {
                            unzip(zip.getInputStream(e), classes, scope.equals("test"));
                        } else if (scope.equals("main") && n.startsWith("res/") && !e.isDirectory()) {
                            byte[] bytes = zip.getInputStream(e).readAllBytes();
                            // Every res/values* XML, for example res/values-v21/styles.xml, goes
                            // through fixValues. All other resource files are copied byte for
                            // byte.
                            if (n.startsWith("res/values") && n.endsWith(".xml")) bytes = fixValues(new String(bytes, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                            // The entry keeps its "res/..." path, so the files land under
                            // aar-res/<name>/res, the dir added to resDirs below.
                            Path out = res.resolve(n);
                            Files.createDirectories(out.getParent());
                            Files.write(out, bytes);
                        } else if (scope.equals("main") && n.equals("AndroidManifest.xml")) {
                            Matcher m = PACKAGE.matcher(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                            // Only the first package= match in the manifest is used. A manifest
                            // without one adds nothing.
                            if (m.find()) packages.add(m.group(1));
                        }
                    }
                }
                // An AAR with no resources adds no -S dir.
                if (Files.isDirectory(res.resolve("res"))) resDirs.add(res.resolve("res"));
            }
        }
        // The removal runs after every AAR has been read, so an AAR that declares the app's
        // package is dropped from the extras too.
        packages.remove(appPackage);

        // aapt1 fails on "@id/x" met before any "@+id/x": declare every id in one values file
        Set<String> ids = new TreeSet<>();
        // Scans every XML file in every res dir, values files included. Repeated names collapse in
        // the set. The generated ids dir is added only after this loop, so it is never scanned.
        for (Path dir : resDirs)
            for (Path xml : find(dir, ".xml")) {
                Matcher m = ID_REF.matcher(Files.readString(xml));
                while (m.find()) ids.add(m.group(1));
            }
        Path idsDir = target.resolve("aar-res/_ids/res");
        Files.createDirectories(idsDir.resolve("values"));
        // For ids {a, b} this writes two sorted `<item type="id">` lines. An empty set gives an
        // empty resources element.
        Files.writeString(idsDir.resolve("values/ids.xml"), "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n"
                + ids.stream().map(id -> "  <item type=\"id\" name=\"" + id + "\"/>\n").collect(Collectors.joining()) + "</resources>\n");
        resDirs.add(idsDir);

        Path manifest = base.resolve("src/main/AndroidManifest.xml"), apk = target.resolve("resources.ap_");
        Files.createDirectories(target.resolve("generated-sources/r"));
        // -m writes R.java files into package dirs under -J, and -f overwrites outputs that
        // already exist. --auto-add-overlay adds a resource found only in a later -S dir instead
        // of rejecting it.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest.toString()));
        for (Path dir : resDirs) cmd.addAll(List.of("-S", dir.toString()));
        if (Files.isDirectory(base.resolve("src/main/assets"))) cmd.addAll(List.of("-A", base.resolve("src/main/assets").toString()));
        // The framework-res.apk at this fixed system path supplies the android: resources. aapt
        // itself is looked up on the PATH.
        cmd.addAll(List.of("-I", "/usr/share/android-framework-res/framework-res.apk", "-J", target.resolve("generated-sources/r").toString(),
                "-F", apk.toString(), "--extra-packages", String.join(":", packages)));
        // inheritIO sends aapt's output to the build log. waitFor blocks until aapt exits.
        int rc = new ProcessBuilder(cmd).inheritIO().start().waitFor();
        // A non-zero exit stops here with the full command in the message, so neither test_config
        // nor the stripped jar is written.
        if (rc != 0) throw new IllegalStateException("aapt failed (" + rc + "): " + String.join(" ", cmd));

        // This is the class-path location where Robolectric looks for test_config.properties.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + apk
                + "\nandroid_custom_package=" + appPackage + "\n");

        Path androidAll = Paths.get(a[3]), stripped = target.resolve("android-all-kt.jar");
        // The stripped copy is rebuilt only when it is missing or older than android-all. An equal
        // timestamp reuses it.
        if (!Files.exists(stripped) || Files.getLastModifiedTime(stripped).compareTo(Files.getLastModifiedTime(androidAll)) < 0)
            strip(androidAll, stripped);
    }

    /**
     * Returns every path under dir whose string ends in suffix, directories included, in sorted
     * order. A missing dir gives an empty list rather than an error.
     */
    static List<Path> find(Path dir, String suffix) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(p -> p.toString().endsWith(suffix)).sorted().collect(Collectors.toList());
        }
    }

    static Path jetify(Path aar, Path dir) throws IOException {
        // The output keeps the input's file name and replaces any earlier jetified copy.
        Path out = dir.resolve(aar.getFileName());
        Files.createDirectories(dir);
        Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, null)
                .transform2(Set.of(new FileMapping(aar.toFile(), out.toFile())), true, false);
        return out;
    }

    static String fixValues(String xml) {
        // The id rewrite runs over the whole file first. The loop below changes only android: attr
        // tags, for example `<attr name="android:textSize" format="dimension"/>` becomes `<attr
        // name="android:textSize"/>`.
        xml = ID_TAG.matcher(xml).replaceAll("<item type=\"id\" name=\"$1\"/>");
        Matcher m = ANDROID_ATTR.matcher(xml);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(FORMAT.matcher(m.group()).replaceAll("")));
        return m.appendTail(sb).toString();
    }

    // test AARs (androidx.test) carry Kotlin 1.9 module files that kotlinc 1.7 rejects: those are left out
    static void unzip(InputStream jar, Path dir, boolean noKotlinModules) throws IOException {
        // in is not closed here. The stream comes from the caller's ZipFile, which closes the
        // streams it opened when it is closed.
        ZipInputStream in = new ZipInputStream(jar);
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            String n = e.getName();
            // Directory entries are skipped because createDirectories builds the parents. The jar
            // manifest and META-INF signature files (.SF, .RSA, .DSA, .EC) are never copied into
            // the class dir.
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")
                    || noKotlinModules && n.endsWith(".kotlin_module")) continue;
            Path out = dir.resolve(n);
            Files.createDirectories(out.getParent());
            // REPLACE_EXISTING lets an entry from a later jar overwrite the same path from an
            // earlier one.
            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void strip(Path from, Path to) throws IOException {
        // newOutputStream truncates any existing output. Entries are compressed again at
        // BEST_SPEED.
        try (ZipFile zip = new ZipFile(from.toFile());
             ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(to)))) {
            out.setLevel(Deflater.BEST_SPEED);
            for (ZipEntry e : Collections.list(zip.entries())) {
                if (e.getName().endsWith(".kotlin_module")) continue;
                // A fresh ZipEntry carries only the name. Reusing e would keep its stored
                // compressed size, which can disagree with the new deflate output.
                out.putNextEntry(new ZipEntry(e.getName()));
                zip.getInputStream(e).transferTo(out);
                out.closeEntry();
            }
        }
    }
}
