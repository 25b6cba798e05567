#!/usr/bin/env python3
"""The Android part of the Maven build, run at generate-sources (there is no Android SDK here).

- Unpacks each AAR's classes.jar and libs/*.jar into target/classes (target/test-classes for AARs
  that only the tests use), so that they are on every class path.
- Makes R for the app and for every library package that has symbols, and the resource package
  that Robolectric loads, with Debian's aapt (v1) against framework-res.apk (API 29). Library res
  are copied first and edited where aapt v1 can't link them.
- Writes the test_config.properties that points Robolectric at the manifest and resources.
"""
import os
import re
import shutil
import subprocess
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
PACKAGE = "com.dalrilix.routina"
L_STAR = 0x01010647  # android.R.attr.lStar (API 31), which androidx.core's bytecode reads


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as outer:
        for name in outer.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                jar = os.path.join(TARGET, "aar-jar.tmp")
                with open(jar, "wb") as out:
                    out.write(outer.read(name))
                with zipfile.ZipFile(jar) as inner:
                    for entry in inner.namelist():
                        if not entry.endswith("/") and entry != "META-INF/MANIFEST.MF":
                            inner.extract(entry, dest)
                os.remove(jar)


def framework_names():
    dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK],
                          capture_output=True, text=True, check=True).stdout
    return set(re.findall(r"spec resource 0x\w+ android:(\w+/[\w.]+):", dump))


def unknown_framework_refs(line, names):
    refs = ["%s/%s" % m for m in re.findall(r"[@?]android:(\w+)/([\w.]+)", line)]
    refs += ["attr/" + a for a in re.findall(r'name="android:(\w+)"', line)]
    refs += ["attr/" + a for a in re.findall(r"\sandroid:(\w+)\s*=", line)]
    return [r for r in refs if r not in names]


def copy_res(aar, dest, names):
    """Copies an AAR's res, turning aapt2-only <id name> into <item type="id"> and dropping each
    line that names a framework resource that API 29 lacks. Returns its package, or None."""
    with zipfile.ZipFile(aar) as z:
        package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
        has_symbols = "R.txt" in z.namelist() and z.read("R.txt").strip()
        res = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
        for name in res:
            path = os.path.join(dest, name)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            data = z.read(name)
            if name.endswith(".xml"):
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', data.decode())
                text = "\n".join(l for l in text.split("\n") if not unknown_framework_refs(l, names))
                data = text.encode()
            with open(path, "wb") as out:
                out.write(data)
    return package if has_symbols else None, bool(res)


def add_l_star(java):
    """Puts android.R.attr.lStar into ColorStateListItem, in sorted place, renumbering its indexes."""
    with open(java) as f:
        text = f.read()
    array = re.search(r"(int\[\] ColorStateListItem\s*=\s*\{)([^}]*)\}", text)
    if not array:
        return
    old = [int(v, 16) for v in re.findall(r"0x[0-9a-fA-F]+", array.group(2))]
    new = sorted(old + [L_STAR])
    text = text[:array.start(2)] + ", ".join("0x%08x" % v for v in new) + text[array.end(2):]

    def renumber(m):
        return "%s%d;" % (m.group(1), new.index(old[int(m.group(2))]))
    text = re.sub(r"(int ColorStateListItem_\w+\s*=\s*)(\d+);", renumber, text)
    first = re.search(r"\n(\s*)public static (final )?int ColorStateListItem_", text)
    field = "%spublic static %sint ColorStateListItem_android_lStar = %d;\n" % (
        first.group(1), first.group(2) or "", new.index(L_STAR))
    text = text[:first.start() + 1] + field + text[first.start() + 1:]
    with open(java, "w") as f:
        f.write(text)


def main():
    aars = {}
    for scope in ("main", "test"):
        folder = os.path.join(TARGET, "aars", scope)
        for name in sorted(os.listdir(folder)) if os.path.isdir(folder) else []:
            aars.setdefault(name, (scope, os.path.join(folder, name)))

    stamp = os.path.join(TARGET, "aar-classes.stamp")
    if not os.path.exists(stamp):
        for scope, aar in aars.values():
            unpack_classes(aar, os.path.join(TARGET, "classes" if scope == "main" else "test-classes"))
        open(stamp, "w").close()

    names = framework_names()
    res_root = os.path.join(TARGET, "aar-res")
    shutil.rmtree(res_root, ignore_errors=True)
    packages, res_dirs = [], []
    for name, (scope, aar) in aars.items():
        dest = os.path.join(res_root, name[:-4])
        package, has_res = copy_res(aar, dest, names)
        if package:
            packages.append(package)
        if has_res:
            res_dirs += ["-S", os.path.join(dest, "res")]

    generated = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(generated, ignore_errors=True)
    os.makedirs(generated)
    apk = os.path.join(TARGET, "resources.ap_")
    subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                    "-M", MANIFEST, "-S", os.path.join(ROOT, "src", "main", "res"), *res_dirs,
                    "-I", FRAMEWORK, "-J", generated, "--extra-packages", ":".join(packages),
                    "-F", apk], check=True)
    for folder, _, files in os.walk(generated):
        for f in files:
            if f == "R.java":
                add_l_star(os.path.join(folder, f))

    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (MANIFEST, apk, PACKAGE))


if __name__ == "__main__":
    main()
