// Resource step of the Maven build (run with the JDK's source launcher: java AndroidRes.java ...).
// 1. copies each exploded AAR's res/ to target/android/res/<aar>, expanding <macro> resources
//    (aapt2 of Android 10 does not know the 'macro' type that Material 1.9+ uses) and
//    applying the other fixes needed for Debian's aapt2;
// 2. aapt2 compile per library + the app;
// 3. aapt2 link against framework-res.apk -> resources.ap_ + app R.java + R.txt;
// 4. writes an R.java per library package holding that library's own symbols (its R.txt)
//    with the ids of the final table (what AGP does for non-namespaced libraries);
// 5. writes com/android/tools/test_config.properties for Robolectric.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

public class AndroidRes {
  /**
   * Set once by main from its arguments; frameworkStub and the aapt2 steps read out and aapt2 from
   * here, so main must fill them first.
   */
  static Path androidJar, aarsDir, appRes, appManifest, out, frameworkApk, appAssets;
  static String appPackage, minSdk, targetSdk, aapt2;

  public static void main(String[] a) throws Exception {
    Map<String,String> o = new HashMap<>();
    // Each argument is key=value and is split at the first '=', so a value may itself contain '='.
    // An argument with no '=' makes substring throw. Keys without a default (aars, res, manifest,
    // assets, out, package, androidJar) must be given.
    for (String s : a) { int i = s.indexOf('='); o.put(s.substring(0, i), s.substring(i + 1)); }
    aarsDir = Paths.get(o.get("aars"));
    appRes = Paths.get(o.get("res"));
    appManifest = Paths.get(o.get("manifest"));
    appAssets = Paths.get(o.get("assets"));
    out = Paths.get(o.get("out"));
    frameworkApk = Paths.get(o.getOrDefault("framework", "/usr/share/android-framework-res/framework-res.apk"));
    appPackage = o.get("package");
    minSdk = o.getOrDefault("minSdk", "24");
    targetSdk = o.getOrDefault("targetSdk", "35");
    aapt2 = o.getOrDefault("aapt2", "aapt2");
    androidJar = Paths.get(o.get("androidJar"));
    long t0 = System.currentTimeMillis();

    List<Path> libs;
    try (Stream<Path> s = Files.list(aarsDir)) {
      // Only exploded AARs with a res directory count. They are sorted by priority, then by path,
      // so the order is the same on every run. This order becomes the -R order at link time, where
      // a later library overrides an earlier one; for example, an appcompat directory (1) comes
      // before a material one (3).
      libs = s.filter(p -> Files.isDirectory(p.resolve("res"))).sorted(Comparator.comparing(AndroidRes::priority).thenComparing(Path::toString)).collect(Collectors.toList());
    }
    // macros of all libraries: name -> value
    Map<String,String> macros = new HashMap<>();
    // Captures a macro's name and its plain text value. A macro whose body holds child elements
    // does not match.
    Pattern mp = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>([^<]*)</macro>");
    for (Path lib : libs) forEachXml(lib.resolve("res"), f -> {
      // Macros are read only from values* folders. When two libraries define the same name, the
      // later one in priority order replaces the earlier value in the map.
      if (!f.getParent().getFileName().toString().startsWith("values")) return;
      Matcher m = mp.matcher(read(f));
      while (m.find()) macros.put(m.group(1), m.group(2).trim());
    });

    Path resOut = out.resolve("res"), flat = out.resolve("flat");
    // Both output trees are rebuilt from scratch, so a library dropped from the build leaves no
    // old copy or flat zip behind.
    deleteTree(resOut); deleteTree(flat);
    Files.createDirectories(flat);
    List<String> flats = new ArrayList<>();
    for (Path lib : libs) {
      String name = lib.getFileName().toString();
      Path dst = resOut.resolve(name);
      copyFixed(lib.resolve("res"), dst, macros);
      // A library whose copied res holds no regular files is neither compiled nor passed to link.
      if (!hasFiles(dst)) continue;
      Path z = flat.resolve(name + ".zip");
      run(aapt2, "compile", "--dir", dst.toString(), "-o", z.toString());
      flats.add(z.toString());
    }
    Path appZ = flat.resolve("app.zip");
    // The app's res is compiled in place, without copyFixed, so no macro expansion is applied to
    // it.
    run(aapt2, "compile", "--dir", appRes.toString(), "-o", appZ.toString());
    flats.add(appZ.toString());

    Path rApp = out.resolve("r");
    deleteTree(rApp); Files.createDirectories(rApp);
    Path apk = out.resolve("resources.ap_");
    Path rTxt = out.resolve("R.txt");
    // The second -I is the stub that frameworkStub rebuilds each round. With --non-final-ids the R
    // fields are not constants. R.txt is the final symbol table that the library R step reads.
    List<String> link = new ArrayList<>(List.of(aapt2, "link", "-I", frameworkApk.toString(), "-I", out.resolve("framework-stub/framework-stub.apk").toString(),
        "--manifest", appManifest.toString(), "-o", apk.toString(),
        "--java", rApp.toString(), "--custom-package", appPackage, "--non-final-ids",
        "--output-text-symbols", rTxt.toString(), "--auto-add-overlay",
        "--min-sdk-version", minSdk, "--target-sdk-version", targetSdk, "--no-version-vectors"));
    // Assets are linked only if the directory exists.
    if (Files.isDirectory(appAssets)) { link.add("-A"); link.add(appAssets.toString()); }
    // increasing priority: libraries (dependencies before dependents), app last
    for (String f : flats) { link.add("-R"); link.add(f); }
    // Each round builds the stub from the current missing set and then links; success ends the
    // loop. On failure, collectMissing adds the names found in aapt2's output. If it finds nothing
    // new, or after round 20, the output is printed and the build fails. For example, round 1 has
    // an empty stub and fails on android:attr/lStar, so round 2 retries with that attr in the
    // stub.
    for (int round = 1; ; round++) {
      frameworkStub(androidJar);
      String res = runMaybe(link.toArray(new String[0]));
      if (res == null) break;
      if (round > 20 || !collectMissing(res)) {
        System.err.println(res);
        throw new IllegalStateException("aapt2 link failed");
      }
    }
    // Reports, per type, how many framework names the stub had to supply.
    System.out.println("[android-res] framework resources newer than framework-res.apk, taken from android-all: "
        + missing.entrySet().stream().map(e -> e.getKey() + " " + e.getValue().size()).collect(Collectors.joining(", ")));

    // R for every library package, from its R.txt, ids from the final table
    Map<String,String> table = new LinkedHashMap<>();
    // An R.txt line is "type class name value", e.g. "int attr foo 0x7f010000", keyed here as
    // "attr foo". The limit of 4 keeps an int[] value, which contains spaces, whole in p[3].
    for (String l : Files.readAllLines(rTxt)) { String[] p = l.split(" ", 4); if (p.length == 4) table.put(p[1] + " " + p[2], l); }
    // The app package is marked done so that a library sharing it does not overwrite the R.java
    // that aapt2 wrote. Among libraries, the first in plain path order wins a duplicate package.
    Set<String> done = new HashSet<>(Set.of(appPackage));
    int nLibR = 0;
    try (Stream<Path> s = Files.list(aarsDir)) {
      for (Path lib : s.sorted().collect(Collectors.toList())) {
        Path man = lib.resolve("AndroidManifest.xml"), txt = lib.resolve("R.txt");
        if (!Files.exists(man) || !Files.exists(txt)) continue;
        // Takes the first package attribute found in the manifest text.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(man));
        if (!m.find()) continue;
        String pkg = m.group(1);
        List<String> lines = Files.readAllLines(txt);
        // A library whose R.txt is empty or all blank lines gets no R class.
        if (lines.stream().noneMatch(x -> !x.isBlank()) || !done.add(pkg)) continue;
        writeR(rApp, pkg, lines, table);
        nLibR++;
      }
    }

    // Robolectric: what AGP writes for unitTests.includeAndroidResources
    Path cfg = out.resolve("test-config/com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    Properties p = new Properties();
    p.setProperty("android_merged_manifest", appManifest.toAbsolutePath().toString());
    p.setProperty("android_resource_apk", apk.toAbsolutePath().toString());
    p.setProperty("android_merged_assets", appAssets.toAbsolutePath().toString());
    p.setProperty("android_custom_package", appPackage);
    try (OutputStream os = Files.newOutputStream(cfg)) { p.store(os, null); }
    System.out.println("[android-res] " + libs.size() + " libraries, " + macros.size() + " macros expanded, R for " + nLibR + " library packages (" + stale + " stale R.txt symbols dropped), "
        + (System.currentTimeMillis() - t0) + " ms");
  }

  // dependencies first so that dependents may override them; material and media3-ui late
  static int priority(Path p) {
    // Matched on the directory name's prefix; ties are broken by path in the sort in main.
    String n = p.getFileName().toString();
    if (n.startsWith("com.google.android.material")) return 3;
    if (n.startsWith("androidx.media3") || n.startsWith("com.airbnb") || n.startsWith("com.github.bumptech")) return 2;
    if (n.startsWith("androidx.appcompat") || n.startsWith("androidx.navigation") || n.startsWith("androidx.constraintlayout")) return 1;
    return 0;
  }

  /**
   * Counts across all writeR calls, for the summary line in main.
   */
  static int stale;
  static void writeR(Path root, String pkg, List<String> lines, Map<String,String> table) throws IOException {
    // A TreeMap keeps the inner classes (attr, id, styleable, …) in alphabetical order, so the
    // generated file is the same on every run.
    Map<String, StringBuilder> types = new TreeMap<>();
    for (String l : lines) {
      String[] p = l.split(" ", 4);
      if (p.length < 4) continue;
      // Only the library's class and name are used; the type and value come from the final table,
      // so the ids match resources.ap_.
      String fin = table.get(p[1] + " " + p[2]);
      if (fin == null) { stale++; continue; } // symbol of an older dependency version (e.g. abc_ic_star_black_16dp)
      String[] f = fin.split(" ", 4);
      StringBuilder sb = types.computeIfAbsent(p[1], k -> new StringBuilder());
      // int[] entries are styleable arrays and take the final table's brace list as their
      // initialiser.
      if (f[0].equals("int[]")) sb.append("    public static int[] ").append(f[2]).append(" = ").append(f[3].replace("{ ", "{ ").trim()).append(";\n");
      else sb.append("    public static int ").append(f[2]).append(" = ").append(f[3]).append(";\n");
    }
    // The generated R and its inner classes cannot be instantiated. The fields are non-final, like
    // the app's --non-final-ids R.
    StringBuilder j = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n  private R() {}\n");
    for (Map.Entry<String, StringBuilder> e : types.entrySet())
      j.append("  public static final class ").append(e.getKey()).append(" {\n    private ").append(e.getKey()).append("() {}\n").append(e.getValue()).append("  }\n");
    j.append("}\n");
    Path f = root.resolve(pkg.replace('.', '/')).resolve("R.java");
    Files.createDirectories(f.getParent());
    Files.writeString(f, j);
  }

  /**
   * Definitions are removed along with their leading whitespace, since this aapt2 cannot compile
   * the macro type. References are then replaced by their values.
   */
  static final Pattern MACRO_DEF = Pattern.compile("\\s*<macro\\s+name=\"[^\"]+\"\\s*>[^<]*</macro>");
  static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");

  static void copyFixed(Path src, Path dst, Map<String,String> macros) throws IOException {
    try (Stream<Path> s = Files.walk(src)) {
      for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
        Path t = dst.resolve(src.relativize(f).toString());
        // Name of the file's own folder (e.g. values-v31 or layout), handed to fixXml.
        String dir = f.getParent().getFileName().toString();
        Files.createDirectories(t.getParent());
        // Non-XML files such as images are copied byte for byte.
        if (f.toString().endsWith(".xml")) {
          String x = read(f), y = x;
          y = MACRO_DEF.matcher(y).replaceAll("");
          // Up to five passes, so a macro whose value names another macro is also expanded. For
          // example, a → "@macro/b" and b → "@color/x" gives @macro/b after pass 1 and @color/x
          // after pass 2.
          for (int i = 0; i < 5 && y.contains("@macro/"); i++) {
            Matcher m = MACRO_REF.matcher(y);
            StringBuilder sb = new StringBuilder();
            // quoteReplacement keeps '$' and '\' in a value literal. A reference to a name absent
            // from every library fails the build.
            while (m.find()) { String v = macros.get(m.group(1)); if (v == null) throw new IllegalStateException("unknown macro " + m.group() + " in " + f); m.appendReplacement(sb, Matcher.quoteReplacement(v)); }
            m.appendTail(sb); y = sb.toString();
          }
          y = fixXml(f, dir, y);
          Files.writeString(t, y);
        } else Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  // framework-res.apk of Debian is API 29; libraries refer to newer framework resources
  // (android:attr/lStar in core's values/, android:color/system_* in material's values-v31/, ...).
  // A second "android" package (id 0x01, aapt2 link -x) given as a second -I supplies each missing
  // one with its real id, read from android.R.* of android-all (SDK 35), so the links resolve and
  // the compiled table holds the ids that the SDK 35 framework under Robolectric uses.
  // The missing names are taken from aapt2's own errors, link by link, until it links.
  static final Map<String, Set<String>> missing = new TreeMap<>();
  /**
   * Two message shapes carry type and name ("resource android:color/x", "style attribute
   * 'android:attr/x"). The third carries only a name and is taken as an attr.
   */
  static final Pattern MISSING = Pattern.compile("(?:resource |style attribute ')android:(\\w+)/(\\w+)|attribute android:(\\w+) not found");
  static boolean collectMissing(String aaptOutput) {
    boolean added = false;
    Matcher m = MISSING.matcher(aaptOutput);
    while (m.find()) {
      String type = m.group(1) != null ? m.group(1) : "attr", name = m.group(1) != null ? m.group(2) : m.group(3);
      // Returns true only if some name is new, so an error the stub already covers ends the retry
      // loop instead of repeating it.
      added |= missing.computeIfAbsent(type, k -> new TreeSet<>()).add(name);
    }
    return added;
  }
  static Path frameworkStub(Path androidJar) throws Exception {
    Path d = out.resolve("framework-stub");
    deleteTree(d);
    Files.createDirectories(d.resolve("res/values"));
    StringBuilder v = new StringBuilder("<resources>\n");
    // A null parent loader makes android.R come from the given jar rather than the running JVM.
    // Passing false to forName loads the class without initialising it.
    try (java.net.URLClassLoader cl = new java.net.URLClassLoader(new java.net.URL[] { androidJar.toUri().toURL() }, null)) {
      for (Map.Entry<String, Set<String>> e : missing.entrySet()) {
        String type = e.getKey();
        Class<?> r = Class.forName("android.R$" + type, false, cl);
        for (String name : e.getValue()) {
          // Reads the static id. A name the jar lacks throws here and stops the build.
          int id = r.getField(name).getInt(null);
          String value;
          // Each type gets a placeholder value of the kind aapt2 accepts for it; any other type
          // falls back to a bare item.
          switch (type) {
            case "attr": value = "<attr name=\"" + name + "\"/>"; break;
            case "color": value = "<color name=\"" + name + "\">#ff000000</color>"; break;
            case "dimen": value = "<dimen name=\"" + name + "\">0dp</dimen>"; break;
            case "string": value = "<string name=\"" + name + "\"></string>"; break;
            case "bool": value = "<bool name=\"" + name + "\">false</bool>"; break;
            case "integer": value = "<integer name=\"" + name + "\">0</integer>"; break;
            case "style": value = "<style name=\"" + name + "\"/>"; break;
            case "drawable": value = "<drawable name=\"" + name + "\">#00000000</drawable>"; break;
            default: value = "<item type=\"" + type + "\" name=\"" + name + "\"/>";
          }
          // The public entry pins the id, zero-padded to eight hex digits, so 0x1010000 is written
          // as 0x01010000.
          v.append("  ").append(value).append("\n  <public type=\"").append(type).append("\" name=\"").append(name)
           .append("\" id=\"0x").append(String.format("%08x", id)).append("\"/>\n");
        }
      }
    }
    Files.writeString(d.resolve("res/values/public.xml"), v.append("</resources>\n"));
    Files.writeString(d.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
    run(aapt2, "compile", "--dir", d.resolve("res").toString(), "-o", d.resolve("res.zip").toString());
    Path apk = d.resolve("framework-stub.apk");
    // -x builds the stub as the framework package with id 0x01, so the app can link against it as
    // a second android package.
    run(aapt2, "link", "-x", "--manifest", d.resolve("AndroidManifest.xml").toString(), "-o", apk.toString(), d.resolve("res.zip").toString());
    return apk;
  }

  // filled in from the link errors
  static String fixXml(Path f, String dir, String x) { return x; }

  /**
   * False for a missing directory or one that holds only directories.
   */
  static boolean hasFiles(Path d) throws IOException {
    if (!Files.isDirectory(d)) return false;
    try (Stream<Path> s = Files.walk(d)) { return s.anyMatch(Files::isRegularFile); }
  }
  interface IOConsumer { void accept(Path p) throws IOException; }
  static void forEachXml(Path d, IOConsumer c) throws IOException {
    // The walk is collected first so the consumer, which may throw IOException, runs outside the
    // stream lambda.
    try (Stream<Path> s = Files.walk(d)) { for (Path p : s.filter(x -> x.toString().endsWith(".xml")).collect(Collectors.toList())) c.accept(p); }
  }
  static String read(Path p) throws IOException { return Files.readString(p, StandardCharsets.UTF_8); }
  /**
   * Reverse path order deletes children before their parent directories.
   */
  static void deleteTree(Path d) throws IOException {
    if (!Files.exists(d)) return;
    try (Stream<Path> s = Files.walk(d)) { for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p); }
  }
  /**
   * Returns null on success, or the merged stdout and stderr on failure. The output is read fully
   * before waitFor so a full pipe cannot block the child.
   */
  static String runMaybe(String... cmd) throws IOException, InterruptedException {
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    return p.waitFor() == 0 ? null : text;
  }
  static void run(String... cmd) throws IOException, InterruptedException {
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int rc = p.waitFor();
    if (rc != 0) {
      System.err.println(text);
      // Three or more consecutive "-R path " pairs collapse to "-R ... ", keeping the message
      // short.
      throw new IllegalStateException("failed (" + rc + "): " + String.join(" ", cmd).replaceAll("(-R [^ ]+ ){3,}", "-R ... "));
    }
  }
}
