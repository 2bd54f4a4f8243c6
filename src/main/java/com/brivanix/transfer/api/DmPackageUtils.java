/*
 * Reads package metadata for installed packages and for APK archive files on disk. Static helpers
 * query the platform PackageManager directly. The lazily built singleton caches the app's display
 * metrics and configuration, plus reflective handles to AssetManager's no-argument constructor,
 * addAssetPath and Resources' three-argument constructor. Instance methods use these handles to
 * open an archive's own assets: getApkIcon builds a Resources object over the archive, and
 * getPackageInfo and parseMinVersion walk its binary AndroidManifest.xml. getPackageArchiveInfo
 * drives the hidden PackageParser by reflection, trying several signatures, and falls back to
 * PackageManager whenever any step throws.
 */
package com.brivanix.transfer.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.ArraySet;
import android.util.DisplayMetrics;
import android.util.Log;

import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.sdk.broadcast.DebugLog;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;

@SuppressWarnings("unchecked")
public class DmPackageUtils {

	/**
	 * Taken from the Context's Resources once; they serve as the metrics and configuration of any
	 * Resources object built over an archive.
	 */
	private final DisplayMetrics displayMetrics;
	private final Resources resources;
	private final Configuration configuration;

	/**
	 * Reflective handles resolved in the constructor; any handle whose lookup failed, or came
	 * after a failed lookup, stays null.
	 */
	private Constructor resourcesConstructor;
	private Constructor assetManagerConstructor;
	private Method addAssetPathMethod;
	private Class[] constructorParamTypes;
	private static DmPackageUtils instance;
	/**
	 * Slot layout follows constructorParamTypes: slot 0 takes a per-call AssetManager, and slots 1
	 * and 2 hold the metrics and configuration.
	 */
	private Object[] configArgs = new Object[3];
	private Object[] emptyArgs = new Object[1];
	private final PackageManager packageManager;

	/**
	 * Becomes true only when every reflective lookup in the constructor succeeds.
	 */
	boolean available = false;

	/**
	 * Lookups run in dependency order, because the Resources constructor signature needs the
	 * AssetManager class. The first exception skips the remaining steps and leaves available
	 * false.
	 */
	private DmPackageUtils(Context context) {
		packageManager = context.getPackageManager();
		resources = context.getResources();
		displayMetrics = resources.getDisplayMetrics();
		configuration = resources.getConfiguration();
		Class displayMetricsClass = displayMetrics.getClass();
		Class configurationClass = configuration.getClass();
		Class resourcesClass = resources.getClass();
		Class assetManager;
		try {
			assetManager = Class.forName("android.content.res.AssetManager");
			assetManagerConstructor = assetManager.getConstructor();
			addAssetPathMethod = assetManager.getDeclaredMethod("addAssetPath",
					String.class);
			constructorParamTypes = new Class[] { assetManager,
					displayMetricsClass, configurationClass };
			resourcesConstructor = resourcesClass
					.getConstructor(constructorParamTypes);
			configArgs = new Object[3];
			configArgs[1] = displayMetrics;
			configArgs[2] = configuration;
			available = true;
		} catch (Exception ex) {
			available = false;
		}

	}

	/**
	 * Uses flags 0, so no extra component data is loaded; returns null when the package is not
	 * installed.
	 */
	public static ApplicationInfo getApplicationInfo(Context context, String pkgName) {
		PackageManager packageManager = context.getPackageManager();
		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = packageManager.getApplicationInfo(pkgName, 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return applicationInfo;
	}
	
	/**
	 * Synchronized so that concurrent first callers create only one instance. The Context returned
	 * on that first call fixes the PackageManager, Resources, metrics and configuration used by
	 * every later caller.
	 */
	public static synchronized DmPackageUtils getInstance() {
		if (instance == null) {
			instance = new DmPackageUtils(DmZapyaSDK.getContext());
		}
		return instance;
	}

	/**
	 * First asks for activities and meta-data. If that throws for any reason, it retries with
	 * meta-data only, and returns null only when both attempts throw.
	 */
	public static PackageInfo getPackageInfo(Context context, String pkgName) {
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo;
		try {
			packageInfo = packageManager.getPackageInfo(pkgName,
					PackageManager.GET_ACTIVITIES
							| PackageManager.GET_META_DATA);
		} catch (Exception e) {
			try {
				packageInfo = packageManager.getPackageInfo(pkgName,
						PackageManager.GET_META_DATA);
			} catch (Exception e1) {
				// Prints the first attempt's exception, not the retry's.
				e.printStackTrace();
				packageInfo = null;

			}
		}
		return packageInfo;
	}

	/**
	 * Parses an archive file rather than an installed package; any exception becomes null.
	 */
	public static PackageInfo getPackageInfoByPath(Context context, String path) {
		PackageManager packageManager = context.getPackageManager();
		try {
			return packageManager.getPackageArchiveInfo(path,
					PackageManager.GET_ACTIVITIES
							| PackageManager.GET_META_DATA);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Uses flags 0, which is enough to test for presence; NameNotFoundException means the package
	 * is not installed.
	 */
	public static boolean isApkIntalled(Context context, String pkgName) {
		PackageManager packageManager = context.getPackageManager();
		try {
			return packageManager.getPackageInfo(pkgName, 0) != null;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}

	/**
	 * Tries the cheap PackageManager path first and accepts only a BitmapDrawable from it. For any
	 * other drawable type it rebuilds a Resources object over the archive. Returns null on failure
	 * or when the manifest declares no icon.
	 */
	public Bitmap getApkIcon(String path) {
		try {
			PackageInfo info = packageManager.getPackageArchiveInfo(path,
					PackageManager.GET_ACTIVITIES);
			if (info == null) {
				return null;
			}
			ApplicationInfo appInfo = info.applicationInfo;
			// Pointing publicSourceDir at the archive lets getApplicationIcon resolve the icon
			// from the uninstalled file.
			appInfo.publicSourceDir = path;
			Drawable appIcon = packageManager.getApplicationIcon(appInfo);
			if (appIcon != null) {
				if (appIcon instanceof BitmapDrawable) {
					return ((BitmapDrawable) appIcon).getBitmap();
				}
			}
			// Load the icon from a Resources object built on the archive's own assets
			Class assetManagerClass = Class.forName("android.content.res.AssetManager");
			Method addAssetPathMethod = assetManagerClass.getDeclaredMethod(
					"addAssetPath", String.class);
			// Rebuilds the same (AssetManager, DisplayMetrics, Configuration) constructor
			// signature locally rather than reusing the cached one.
			Class[] constructorParamTypes = new Class[3];
			constructorParamTypes[0] = assetManagerClass;
			Class displayMetricsClass = displayMetrics.getClass();
			Class configurationClass = configuration.getClass();
			Class resourcesClass = resources.getClass();
			constructorParamTypes[1] = displayMetricsClass;
			constructorParamTypes[2] = configurationClass;
			Constructor newResourcesConstructor = resourcesClass
					.getConstructor(constructorParamTypes);
			Object[] configArgs = new Object[3];
			configArgs[1] = displayMetrics;
			configArgs[2] = configuration;
			// Relies on the singleton's cached AssetManager constructor; a fresh AssetManager is
			// created for each call.
			Object assetManager = assetManagerConstructor
					.newInstance((Object[]) null);
			addAssetPathMethod.invoke(assetManager, path);
			// Slot 0 is filled only after addAssetPath has attached the archive, so the new
			// Resources object sees the archive's resources.
			configArgs[0] = assetManager;
			Resources newResources = (Resources) newResourcesConstructor
					.newInstance(configArgs);
			int icon = appInfo.icon;
			// An icon id of 0 means no icon resource. A drawable that is not a BitmapDrawable
			// makes the cast throw, which the Exception handler logs before the method returns
			// null.
			if (icon != 0) {
				return ((BitmapDrawable) newResources.getDrawable(icon))
						.getBitmap();
			}
		} catch (Exception e) {
			DebugLog.logWarn("Donald", "load apk icon", e);
		} catch (java.lang.OutOfMemoryError e) {
			DebugLog.logError("Donald", "outofmemory");
		}
		return null;
	}

	/**
	 * Returns null for a null info. If getApplicationLabel yields null, it falls back to
	 * nonLocalizedLabel. Any exception along the way, including one from a missing fallback label,
	 * leaves the label null.
	 */
	public String getApkLabel(PackageInfo info, String path) {
		String label = null;
		try {
			if (info != null) {
				ApplicationInfo appInfo = info.applicationInfo;
				appInfo.publicSourceDir = path;
				CharSequence sequence =  packageManager.getApplicationLabel(appInfo);
				if (sequence != null) {
					label = sequence.toString();
				} else {
					label = appInfo.nonLocalizedLabel.toString();
				}
			}
		} catch (Exception e) {
			DebugLog.logWarn(TAG, "load apk icon", e);
		} catch (java.lang.OutOfMemoryError e) {
			DebugLog.logError(TAG, "outofmemory");
		}
		return label;
	}

	/**
	 * Parses the archive with flags 0 and delegates to the two-argument overload; returns null
	 * when the archive cannot be parsed.
	 */
	public String getApkLabel(String path) {
		String label = null;
		try {
			PackageInfo info = packageManager.getPackageArchiveInfo(path,
					0);
			if (info != null) {
				label = getApkLabel(info, path);
			}
		} catch (Exception e) {
			DebugLog.logWarn(TAG, "load apk icon", e);
		} catch (java.lang.OutOfMemoryError e) {
			DebugLog.logError(TAG, "outofmemory");
		}
		return label;
	}

	// Parses the archive through the hidden PackageParser; falls back to PackageManager on failure.
	public PackageInfo getPackageArchiveInfo(String archiveFilePath, int flag) {
		try {
			// Binary names: the nested Package class is matched by its '$' name among
			// PackageParser's declared classes.
			final String packageParserClsString = "android.content.pm.PackageParser";
			final String packageClsString = "android.content.pm.PackageParser$Package";
			final String packageUserStateClsString = "android.content.pm.PackageUserState";

			Class<?> pkgParserCls = Class.forName(packageParserClsString);

			Class packageCls = null;

			// If no nested class matches, packageCls stays null and the signature lookups that use
			// it fail into the fallback below.
			for (Class cls : pkgParserCls.getDeclaredClasses()) {
				String clsName = cls.getName();
				if (clsName.compareTo(packageClsString) == 0) {
					packageCls = cls;
					break;
				}
			}

			Constructor<?> constructor = null;
			// Prefers a constructor that takes the archive path and otherwise uses the no-argument
			// one; the flag records which argument list to pass later.
			boolean callConstructorWithPath = true;
			try {
				constructor = pkgParserCls
						.getConstructor(new Class[] { String.class });
			} catch (NoSuchMethodException e) {
				constructor = pkgParserCls.getConstructor(new Class[] {});
				callConstructorWithPath = false;
			} catch (SecurityException e) {
				e.printStackTrace();
			}

			Method parsePackage = null;
			// True selects the (File, int) form of parsePackage instead of the (File, String,
			// DisplayMetrics, int) form.
			boolean callParsePackageWithoutFlag = false;
			try {
				parsePackage = pkgParserCls.getDeclaredMethod(
						"parsePackage", new Class[] { File.class,
								String.class, DisplayMetrics.class,
								int.class });
			} catch (NoSuchMethodException e) {
				parsePackage = pkgParserCls
						.getDeclaredMethod("parsePackage", new Class[] {
								File.class, int.class });
				callParsePackageWithoutFlag = true;
			} catch (SecurityException e) {
				e.printStackTrace();
			}

			// Has no alternative signature; if it is missing, the whole method falls back to
			// PackageManager.
			Method collectCertificates = pkgParserCls.getDeclaredMethod(
					"collectCertificates", new Class[] { packageCls, int.class });

			Method generatePackageInfo = null;
			// 0 selects the five-argument generatePackageInfo. 1 selects a seven-argument form
			// whose sixth parameter is a Set, HashSet or ArraySet, tried in that order. If all
			// four lookups fail, the exception reaches the outer handler.
			int pkgInfoGenMethodFindIndex = 0;
			try {
				generatePackageInfo = pkgParserCls.getDeclaredMethod(
						"generatePackageInfo", new Class[] { packageCls,
								int[].class, int.class, long.class,
								long.class });

			} catch (NoSuchMethodException e0) {
				try {
					generatePackageInfo = pkgParserCls.getDeclaredMethod(
							"generatePackageInfo", new Class[] { packageCls,
									int[].class, int.class, long.class,
									long.class, Set.class,
									Class.forName(packageUserStateClsString) });
				} catch (NoSuchMethodException e1) {
					try {
						generatePackageInfo = pkgParserCls
								.getDeclaredMethod(
										"generatePackageInfo",
										new Class[] {
												packageCls,
												int[].class,
												int.class,
												long.class,
												long.class,
												HashSet.class,
												Class.forName(packageUserStateClsString) });
					} catch (NoSuchMethodException e2) {
						generatePackageInfo = pkgParserCls.getDeclaredMethod("generatePackageInfo",
								new Class[] {
										packageCls,
										int[].class,
										int.class,
										long.class,
										long.class,
										ArraySet.class,
										Class.forName(packageUserStateClsString) });
					}
				}
				pkgInfoGenMethodFindIndex = 1;
			} catch (SecurityException e) {
				e.printStackTrace();
			}

			// The methods come from getDeclaredMethod and may be non-public; setAccessible is
			// needed before invoke will call them.
			constructor.setAccessible(true);
			parsePackage.setAccessible(true);
			collectCertificates.setAccessible(true);
			generatePackageInfo.setAccessible(true);

			Object parser = null;
			if (callConstructorWithPath) {
				parser = constructor.newInstance(new Object[] { archiveFilePath });
			} else {
				parser = constructor.newInstance(new Object[] {});
			}

			// Default metrics are passed only to the four-argument parsePackage.
			DisplayMetrics metrics = new DisplayMetrics();
			metrics.setToDefaults();

			File sourceFile = DmCompatibleFile.fromPath(archiveFilePath);
			Object pkg;
			if (callParsePackageWithoutFlag) {
				pkg = parsePackage.invoke(parser, new Object[] { sourceFile,
						Integer.valueOf(0) });
			} else {
				pkg = parsePackage
						.invoke(parser, new Object[] { sourceFile,
								archiveFilePath, metrics,
								Integer.valueOf(0) });
			}
			// A null parse result returns null directly, without trying the PackageManager
			// fallback.
			if (pkg == null) {
				return null;
			}
			final int PACKAGE_GET_SIGNATURES = 0x00000040;
			// Certificates are collected only when the caller's flag has this bit. For example,
			// flag 0x40 collects them before generating the PackageInfo, while flag 0 skips that
			// step.
			if ((flag & PACKAGE_GET_SIGNATURES) != 0) {
				collectCertificates.invoke(parser, new Object[] { pkg,
						Integer.valueOf(0) });
			}

			Object ret = null;
			// The seven-argument form gets a default-constructed PackageUserState, null for the
			// int[] and set arguments, and zero for both longs. Passing null as the receiver calls
			// it as a static method.
			if (pkgInfoGenMethodFindIndex == 1) {
				Class pkgUserStateCls = Class.forName(packageUserStateClsString);
				Object userState = pkgUserStateCls.getConstructor().newInstance(
						new Object[] {});
				ret = generatePackageInfo.invoke(null, new Object[] { pkg, null,
						Integer.valueOf(flag), Long.valueOf(0), Long.valueOf(0),
						null, userState });
			} else {
				ret = generatePackageInfo.invoke(null, new Object[] { pkg, null,
						Integer.valueOf(flag), Long.valueOf(0), Long.valueOf(0) });
			}
			return (PackageInfo) ret;
		} catch (Exception e) {
			if (DmZapyaSDK.debugMode)
				Log.w("Donald", "PackageParser: ", e);
			return packageManager.getPackageArchiveInfo(archiveFilePath, flag);
		}
	}

	/**
	 * Compared by exact string against the attribute names reported by the manifest parser.
	 */
	private static final String ATTR_NAME_VERSION_CODE = "versionCode";
	private static final String ATTR_NAME_VERSION_NAME = "versionName";
	private static final String ATTR_NAME_PACKAGE_NAME = "package";
	private static final String ATTR_NAME_MIN_SDK_VERSION = "minSdkVersion";
	private static final String TAG = "DmPackageUtils";

	/**
	 * Opens the archive's compiled manifest through a fresh AssetManager and collects package
	 * name, version code and name, and minSdkVersion. Returns null unless a non-empty package name
	 * was read.
	 */
	public DmPackageInfo getPackageInfo(String path) {
		AssetManager assetManager = null;
		XmlResourceParser xml = null;
		DmPackageInfo info = new DmPackageInfo();
		try {
			int cookie = 0;
			assetManager = (AssetManager) this.assetManagerConstructor
					.newInstance((Object[]) null);
			Method addAssetPathMethod = assetManager.getClass()
					.getDeclaredMethod("addAssetPath", String.class);
			if (addAssetPathMethod != null) {
				// addAssetPath returns a cookie identifying the added archive; 0 means it could
				// not be added, and that case is checked below.
				cookie = ((Integer) addAssetPathMethod
						.invoke(assetManager, path)).intValue();
			}
			// Applying a configuration is optional: a missing or failing setConfiguration is
			// ignored, and parsing continues.
			try {
				Method setConfiguration = assetManager.getClass()
						.getDeclaredMethod("setConfiguration", Integer.class,
								Integer.class, String.class, Integer.class,
								Integer.class, Integer.class, Integer.class,
								Integer.class, Integer.class, Integer.class,
								Integer.class, Integer.class, Integer.class,
								Integer.class, Integer.class, Integer.class,
								Integer.class);
				if (setConfiguration != null) {
					// Sixteen zero or null slots, with null in slot 2 for the String parameter;
					// only the last slot carries a value.
					Object[] args = new Object[17];
					args[0] = Integer.valueOf(0);
					args[1] = Integer.valueOf(0);
					args[2] = null;
					args[3] = Integer.valueOf(0);
					args[4] = Integer.valueOf(0);
					args[5] = Integer.valueOf(0);
					args[6] = Integer.valueOf(0);
					args[7] = Integer.valueOf(0);
					args[8] = Integer.valueOf(0);
					args[9] = Integer.valueOf(0);
					args[10] = Integer.valueOf(0);
					args[11] = Integer.valueOf(0);
					args[12] = Integer.valueOf(0);
					args[13] = Integer.valueOf(0);
					args[14] = Integer.valueOf(0);
					args[15] = Integer.valueOf(0);
					// SDK level, one higher on pre-release builds
					args[16] = Integer.valueOf(Build.VERSION.SDK_INT
							+ ("REL".equals(Build.VERSION.CODENAME) ? 0 : 1));
					setConfiguration.invoke(assetManager, args);
				}
			} catch (Exception e) {
			}
			if (cookie == 0) {
				if (assetManager != null) {
					assetManager.close();
				}
				return null;
			}
			if (assetManager != null) {
				// Passing the cookie opens the archive's own AndroidManifest.xml rather than one
				// from another asset path.
				xml = assetManager.openXmlResourceParser(
						cookie, "AndroidManifest.xml");
			}
			if (xml != null) {
				// The depth is read before the first next(), at the document start. The loop
				// therefore walks every element until END_DOCUMENT or an end tag at or above that
				// depth.
				int depth = xml.getDepth();
			while (true) {
					int type = xml.next();
					if (type == XmlPullParser.END_DOCUMENT) {
						break;
					}
					if (type == XmlPullParser.END_TAG && xml.getDepth() <= depth) {
						break;
					} else if (type != XmlPullParser.END_TAG) {
						if (type != XmlPullParser.TEXT) {
							// Only start tags get here, since end-tag and text events are filtered
							// out above.
							String ename = xml.getName();
							int i;
							String attrName;
							if (ename != null && ename.equals("uses-sdk")) {
								for (i = 0; i < xml.getAttributeCount(); i++) {
									attrName = xml.getAttributeName(i);
									if (attrName != null
											&& attrName.equals(ATTR_NAME_MIN_SDK_VERSION)) {
										// A non-numeric value throws NumberFormatException. The
										// outer handler catches it, and the fields read so far are
										// kept.
										info.minSdkVersion = Integer.valueOf(xml.getAttributeValue(i));
										break;
									}
								}
							} else if (ename != null && ename.equals("manifest")) {
								// No break here, so package, versionCode and versionName are all
								// read from the same element; a repeated attribute overwrites the
								// earlier value.
								for (i = 0; i < xml.getAttributeCount(); i++) {
									attrName = xml.getAttributeName(i);
									if (attrName != null
											&& attrName.equals(ATTR_NAME_PACKAGE_NAME)) {
										info.packageName = xml.getAttributeValue(i);
									} else if (attrName != null && attrName.equals(ATTR_NAME_VERSION_CODE)) {
										info.versionCode = Integer.valueOf(xml.getAttributeValue(i));
									} else if (attrName != null && attrName.equals(ATTR_NAME_VERSION_NAME)) {
										info.versionName = xml.getAttributeValue(i);
									}
								}
							}
						}
					}
				}
				xml.close();
			}
			if (assetManager != null) {
				assetManager.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (assetManager != null) {
				assetManager.close();
			}
		} catch (Throwable th) {
			if (assetManager != null) {
				assetManager.close();
			}
			throw th;
		}
		// An empty or missing package name counts as a failed parse. This also applies when an
		// exception cut the walk short.
		if (info.packageName != null && info.packageName.length() >= 1) {
			return info;
		}
		return null;
	}
	
	
	/**
	 * Uses the same asset setup as getPackageInfo but reads only uses-sdk. Returns 0 when the
	 * archive cannot be added or declares no minSdkVersion. After an exception, it returns
	 * whatever value was read before the failure.
	 */
	public int parseMinVersion(String path) {
		AssetManager assetManager = null;
		XmlResourceParser xml = null;
		int minSdkVersion = 0;
		try {
			int cookie = 0;
			assetManager = (AssetManager) this.assetManagerConstructor
					.newInstance((Object[]) null);
			Method addAssetPathMethod = assetManager.getClass()
					.getDeclaredMethod("addAssetPath", String.class);
			if (addAssetPathMethod != null) {
				cookie = ((Integer) addAssetPathMethod
						.invoke(assetManager, path)).intValue();
			}
			try {
				Method setConfiguration = assetManager.getClass()
						.getDeclaredMethod("setConfiguration", Integer.class,
								Integer.class, String.class, Integer.class,
								Integer.class, Integer.class, Integer.class,
								Integer.class, Integer.class, Integer.class,
								Integer.class, Integer.class, Integer.class,
								Integer.class, Integer.class, Integer.class,
								Integer.class);
				if (setConfiguration != null) {
					Object[] args = new Object[17];
					args[0] = Integer.valueOf(0);
					args[1] = Integer.valueOf(0);
					args[2] = null;
					args[3] = Integer.valueOf(0);
					args[4] = Integer.valueOf(0);
					args[5] = Integer.valueOf(0);
					args[6] = Integer.valueOf(0);
					args[7] = Integer.valueOf(0);
					args[8] = Integer.valueOf(0);
					args[9] = Integer.valueOf(0);
					args[10] = Integer.valueOf(0);
					args[11] = Integer.valueOf(0);
					args[12] = Integer.valueOf(0);
					args[13] = Integer.valueOf(0);
					args[14] = Integer.valueOf(0);
					args[15] = Integer.valueOf(0);
					// SDK level, one higher on pre-release builds
					args[16] = Integer.valueOf(Build.VERSION.SDK_INT
							+ ("REL".equals(Build.VERSION.CODENAME) ? 0 : 1));
					setConfiguration.invoke(assetManager, args);
				}
			} catch (Exception e) {
			}
			if (cookie == 0) {
				if (assetManager != null) {
					assetManager.close();
				}
				return 0;
			}
			if (assetManager != null) {
				xml = assetManager.openXmlResourceParser(
						cookie, "AndroidManifest.xml");
			}
			if (xml != null) {
				int depth = xml.getDepth();
			while (true) {
					int type = xml.next();
					if (type == XmlPullParser.END_DOCUMENT) {
						break;
					}
					if (type == XmlPullParser.END_TAG && xml.getDepth() <= depth) {
						break;
					} else if (type != XmlPullParser.END_TAG) {
						if (type != XmlPullParser.TEXT) {
							String ename = xml.getName();
							int i;
							String attrName;
							if (ename != null && ename.equals("uses-sdk")) {
								for (i = 0; i < xml.getAttributeCount(); i++) {
									attrName = xml.getAttributeName(i);
									if (attrName != null
											&& attrName.equals(ATTR_NAME_MIN_SDK_VERSION)) {
										minSdkVersion = Integer.valueOf(xml.getAttributeValue(i));
										break;
									}
								}
							}
						}
					}
				}
				xml.close();
			}
			if (assetManager != null) {
				assetManager.close();
			}
			return minSdkVersion;
		} catch (Exception e) {
			if (assetManager != null) {
				assetManager.close();
			}
			return minSdkVersion;
		} catch (Throwable th) {
			if (assetManager != null) {
				assetManager.close();
			}
			throw th;
		}
	}

	/**
	 * Plain result holder; the int fields stay 0 when the manifest lacks them.
	 */
	public static class DmPackageInfo {
		public int minSdkVersion;
		public String packageName;
		public int versionCode;
		public String versionName;
	}
}
