#!/usr/bin/env python3
"""Android step of the Maven build (generate-sources phase); usage: android_prep.py <project dir>.

Input: target/aar/*.aar (copied there by maven-dependency-plugin in `initialize`),
src/main/AndroidManifest.xml and src/main/res.

1. Unzips every AAR's classes.jar (and libs/*.jar) into target/classes, so the AndroidX classes are
   on the Kotlin, javac and test class paths without being Maven dependencies.
2. Copies the AARs' res/ folders to target/aapt/res/<aar>/, rewritten for Debian's older aapt
   (`<id name="x"/>` -> `<item type="id" name="x"/>`; androidx.core's `<attr name="android:lStar"/>`
   dropped: API 31, framework-res is API 29).
3. Runs aapt (on a copy of the manifest without API 30+ attributes): target/resources.ap_ and the
   libraries' R classes in target/generated-sources/aapt. aapt's ir/velbebex/tracker/R.java is
   deleted: src/main/java has R.java with the same (pinned) ids.
   Then checks that every id in src/main/java's R.java is the one aapt gave (public.xml pins them).
4. Writes target/test-classes/com/android/tools/test_config.properties, where Robolectric looks
   for the manifest, the resource apk and the app's package.

Needs python3 and Debian's `aapt` and `android-framework-res` packages (env AAPT and
ANDROID_FRAMEWORK_RES override their paths).
"""
import io
import os
import re
import shutil
import subprocess
import sys
import zipfile

APP_PACKAGE = "ir.velbebex.tracker"
# Manifest attributes newer than framework-res (API 29): left out of aapt's copy only; Robolectric
# reads src/main/AndroidManifest.xml itself.
NEWER_MANIFEST_ATTRS = ["dataExtractionRules"]


def main():
    base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
    target = os.path.join(base, "target")
    aar_dir = os.path.join(target, "aar")
    classes_dir = os.path.join(target, "classes")
    res_root = os.path.join(target, "aapt", "res")
    gen_dir = os.path.join(target, "generated-sources", "aapt")
    manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
    app_res = os.path.join(base, "src", "main", "res")
    ap_ = os.path.join(target, "resources.ap_")
    aapt = os.environ.get("AAPT") or shutil.which("aapt")
    framework = os.environ.get("ANDROID_FRAMEWORK_RES", "/usr/share/android-framework-res/framework-res.apk")
    if not aapt or not os.path.isfile(framework):
        sys.exit("android_prep: needs aapt and framework-res.apk: apt-get install aapt android-framework-res")

    aars = sorted(f for f in os.listdir(aar_dir) if f.endswith(".aar"))
    if not aars:
        sys.exit("android_prep: no AARs in " + aar_dir)

    shutil.rmtree(res_root, ignore_errors=True)
    written = {}  # class-path entry -> AAR it came from
    lib_res_dirs, packages = [], []
    for aar in aars:
        name = aar[: -len(".aar")]
        with zipfile.ZipFile(os.path.join(aar_dir, aar)) as z:
            jars = [n for n in z.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
            for jar in jars:
                with zipfile.ZipFile(io.BytesIO(z.read(jar))) as cj:
                    for entry in cj.infolist():
                        if entry.is_dir() or entry.filename == "META-INF/MANIFEST.MF":
                            continue
                        path = entry.filename
                        if path in written and written[path] != name:
                            if path.endswith(".kotlin_module"):  # any name works for the compiler
                                path = path[: -len(".kotlin_module")] + "-" + name + ".kotlin_module"
                            else:
                                print("android_prep: warning: %s in %s and %s; keeping the first" % (path, written[path], name))
                                continue
                        written[path] = name
                        out = os.path.join(classes_dir, path)
                        os.makedirs(os.path.dirname(out), exist_ok=True)
                        with open(out, "wb") as f:
                            f.write(cj.read(entry))

            res_files = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
            r_txt = z.read("R.txt").decode("utf-8") if "R.txt" in z.namelist() else ""
            if res_files and r_txt.strip():
                out_res = os.path.join(res_root, name)
                for n in res_files:
                    data = z.read(n)
                    if n.startswith("res/values") and n.endswith(".xml"):
                        text = data.decode("utf-8")
                        text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                        text = re.sub(r'[ \t]*<attr\s+name="android:lStar"\s*/>[ \t]*\n?', "", text)
                        data = text.encode("utf-8")
                    out = os.path.join(out_res, n[len("res/"):])
                    os.makedirs(os.path.dirname(out), exist_ok=True)
                    with open(out, "wb") as f:
                        f.write(data)
                lib_res_dirs.append(out_res)
                pkg = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode("utf-8")).group(1)
                packages.append(pkg)

    # aapt's copy of the manifest lacks the attributes framework-res (API 29) does not know.
    with open(manifest, encoding="utf-8") as f:
        text = f.read()
    for attr in NEWER_MANIFEST_ATTRS:
        text = re.sub(r'\s+android:%s="[^"]*"' % attr, "", text)
    aapt_manifest = os.path.join(target, "aapt", "AndroidManifest.xml")
    with open(aapt_manifest, "w", encoding="utf-8") as f:
        f.write(text)

    shutil.rmtree(gen_dir, ignore_errors=True)
    os.makedirs(gen_dir)
    cmd = [aapt, "package", "-f", "-m", "--auto-add-overlay",
           "-M", aapt_manifest, "-S", app_res]
    for d in lib_res_dirs:
        cmd += ["-S", d]
    cmd += ["-I", framework, "-J", gen_dir, "-F", ap_, "--extra-packages", ":".join(packages)]
    subprocess.run(cmd, check=True)
    os.remove(os.path.join(gen_dir, *APP_PACKAGE.split("."), "R.java"))
    check_ids(aapt, ap_, os.path.join(base, "src", "main", "java", *APP_PACKAGE.split("."), "R.java"))

    props_dir = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(props_dir, exist_ok=True)
    with open(os.path.join(props_dir, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % manifest)
        f.write("android_resource_apk=%s\n" % ap_)
        f.write("android_custom_package=%s\n" % APP_PACKAGE)
    print("android_prep: %d AARs, %d class-path entries, R classes for %d library packages, R.java ids checked"
          % (len(aars), len(written), len(packages)))


def check_ids(aapt, ap_, r_java):
    """Fails the build unless every id in src/main/java's R.java is what aapt gave that resource."""
    with open(r_java, encoding="utf-8") as f:
        src = f.read()
    expected, cls = {}, None
    for line in src.splitlines():
        m = re.search(r"static final class (\w+)", line)
        cls = m.group(1) if m else cls
        m = re.search(r"static (?:final )?int (\w+) = (\d+|0x[0-9a-fA-F]+);", line)
        if m and cls:
            expected["%s/%s" % (cls, m.group(1))] = int(m.group(2), 0)
    dump = subprocess.run([aapt, "dump", "resources", ap_], check=True, capture_output=True, text=True).stdout
    actual = {}
    for value, typ, name in re.findall(r"spec resource 0x([0-9a-f]+) %s:(\w+)/([^:]+):" % re.escape(APP_PACKAGE), dump):
        actual["%s/%s" % (typ, name.replace(".", "_"))] = int(value, 16)
    wrong = ["%s: R.java 0x%08x, aapt %s" % (k, v, "0x%08x" % actual[k] if k in actual else "none")
             for k, v in sorted(expected.items()) if actual.get(k) != v]
    if not expected or wrong:
        sys.exit("android_prep: R.java and the resource table disagree (src/main/res/values/public.xml pins the ids):\n  "
                 + "\n  ".join(wrong or ["no ids read from " + r_java]))


if __name__ == "__main__":
    main()
