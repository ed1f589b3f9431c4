/*
 * Implements MerchantService on top of an injected MerchantStore, which answers name lookups,
 * codes, cursors and persistence, while string resources supply the catch-all, library and
 * category labels. A logo bitmap comes first from a packaged drawable, then from a cached JPG
 * under the file service's root, and otherwise is downloaded from one of the logo hosts and read
 * back from that cache. Both the cache name and the download URL are derived from the store's
 * Merchant record, with any parenthetical suffix cut off. Screen density is read once in the
 * constructor, and a density of 1.5 selects the high-resolution host.
 */
package com.oblavo.android.service.merchants;

import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.oblavo.android.CardStarApplication;
import com.oblavo.android.R;
import com.oblavo.android.model.Merchant;
import com.oblavo.android.service.FileService;
import com.oblavo.android.service.FlurryEventService;
import com.oblavo.android.util.Text;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;

import roboguice.inject.InjectResource;
import roboguice.util.Ln;

class MerchantServiceImpl implements MerchantService {
	/**
	 * Appended to the file service root to form the cache folder for downloaded logos.
	 */
	static final String MERCHANT_IMAGE_SUBDIRECTORY = "merchants/";
	static final String CARDSTAR_LOGO_URL = "http://merchant-art.example/";
	static final String CARDSTAR_HIRES_LOGO_URL = "http://merchant-art-2x.example/";

	@Inject private MerchantStore _merchantStore;
	private final CardStarApplication _application;
	@Inject private Provider<MerchantsParser> _merchantParserProvider;
	@Inject private final Provider<FileService> _fileServiceProvider;

	@InjectResource(R.string.other_merchant) private String _otherMerchantName;
	@InjectResource(R.string.other_merchant_decorated) private String _otherMerchantDecoratedName;
	@InjectResource(R.string.library_merchant) private String _libraryMerchantName;
	@InjectResource(R.string.local_merchant_category) private String _localMerchantCategory;
	@InjectResource(R.string.all_merchants_category) private String _allMerchantsCategory;
	@InjectResource(R.string.all_merchants_category_decorated) private String _allMerchantsDecoratedCategory;

	private final boolean _isMdpi;
	private final boolean _isHdpi;
	private final String _merchantImageDirectory;

	@Inject
	public MerchantServiceImpl(CardStarApplication application, Provider<FileService> fileServiceProvider) {
		_application = application;

		Resources resources = _application.getResources();
		float density = resources.getDisplayMetrics().density;
		// Compared with a tolerance because density is a float; for example, 1.5 on an hdpi screen
		// sets _isHdpi and leaves _isMdpi false.
		_isMdpi = Math.abs(density - 1.0) < .00001;
		_isHdpi = Math.abs(density - 1.5) < .00001;

		_fileServiceProvider = fileServiceProvider;
		// The provider is called here, so the cache directory is fixed for the singleton's
		// lifetime; a root of "/x/" gives "/x/merchants/".
		FileService fileService = _fileServiceProvider.get();
		_merchantImageDirectory = fileService.getRootDirectory() + MERCHANT_IMAGE_SUBDIRECTORY;
	}

	@Override
	public String getOtherMerchantName() {
		return _otherMerchantName;
	}

	@Override
	public String getOtherMerchantDecoratedName() {
		return _otherMerchantDecoratedName;
	}

	@Override
	public String getLibraryMerchantName() {
		return _libraryMerchantName;
	}

	@Override
	public String getLocalMerchantCategory() {
		return _localMerchantCategory;
	}

	@Override
	public String getAllMerchantsCategory() {
		return _allMerchantsCategory;
	}

	@Override
	public String getAllMerchantsDecoratedCategory() {
		return _allMerchantsDecoratedCategory;
	}

	@Override
	public Merchant getMerchant(String merchantName) {
		return _merchantStore.get(merchantName);
	}

	@Override
	public int getSymbologyCode(String merchantName) {
		return _merchantStore.getSymbologyCode(merchantName);
	}

	@Override
	public int getCode(String merchantName) {
		return _merchantStore.getMerchantCode(merchantName);
	}

	@Override
	public boolean isOtherMerchant(String merchantName) {
		// Matches either form of the catch-all name exactly and case-sensitively; a null argument
		// yields false.
		return _otherMerchantName.equals(merchantName) || _otherMerchantDecoratedName.equals(merchantName);
	}

	@Override
	public String removeSurroundingParenthesis(String merchantName) {
		// Strips at most one leading '(' and one trailing ')', each independently: "(Acme)" and
		// "(Acme" both give "Acme". An empty string throws from charAt.
		int start = merchantName.charAt(0) == '(' ? 1 : 0;
		int end = merchantName.charAt(merchantName.length() - 1) != ')' ? merchantName.length() : merchantName
				.length() - 1;
		return merchantName.substring(start, end);
	}

	@Override
	public void createMerchantDatabaseFromXml() {
		// Does nothing unless merchants.xml sits at the top of external storage.
		File merchantsXmlFile = new File(Environment.getExternalStorageDirectory().getPath() + "/merchants.xml");
		if (!merchantsXmlFile.exists())
			return;
		Ln.i("Creating Merchant database from XML");
		// The store is emptied before parsing starts, and any Throwable from parsing is logged and
		// reported rather than rethrown.
		_merchantStore.removeAll();
		FileInputStream merchantsStream = null;
		try {
			MerchantsParser merchantsParser = _merchantParserProvider.get();
			merchantsStream = new FileInputStream(merchantsXmlFile);
			merchantsParser.parse(merchantsStream);
		} catch (Throwable t) {
			Ln.e(t, "Error parsing merchant list");
			FlurryEventService.appError("Parsing Error", "Error while parsing merchant xml.", t.toString());
		} finally {
			// closeQuietly also copes with the null stream left when the provider or the
			// FileInputStream constructor fails first.
			IOUtils.closeQuietly(merchantsStream);
		}
	}

	@Override
	public Bitmap getMerchantBitmap(String merchantName) {
		Bitmap result;
		String localMerchantName = getLocalMerchantImageName(merchantName);
		Resources resources = _application.getResources();
		String packageName = _application.getPackageName();
		// getIdentifier returns 0 when no bundled drawable has this name, which sends the lookup
		// on to the file cache.
		int resourceId = resources.getIdentifier(packageName + ":drawable/" + localMerchantName, null, null);
		if (resourceId != 0) {
			result = BitmapFactory.decodeResource(resources, resourceId);
		} else {
			String fileName = _merchantImageDirectory + localMerchantName + ".jpg";
			File file = new File(fileName);
			FileService fileService = _fileServiceProvider.get();
			Bitmap image = fileService.getBitmapFromFile(file);
			if (image != null) {
				result = image;
			} else {
				// Fall back to the normal-density logo when the high-density download fails
				if (!fileService.downloadImageToFileName(getMerchantImageUrl(merchantName, _isHdpi),
						_merchantImageDirectory, fileName, _isHdpi)
						&& _isHdpi) {
					// Both downloads write to the same file name, so the read below picks up
					// whichever one succeeded.
					fileService.downloadImageToFileName(getMerchantImageUrl(merchantName, false), _merchantImageDirectory,
							fileName, false);
				}
				// Can still be null; the earlier check on this same call shows getBitmapFromFile
				// may return null.
				result = fileService.getBitmapFromFile(file);
			}
		}
		return result;
	}

	@Override
	public void deleteMerchantBitmap(String cardMerchantName) {
		String localMerchantName = getLocalMerchantImageName(cardMerchantName);
		String fileName = _merchantImageDirectory + localMerchantName + ".jpg";
		File file = new File(fileName);
		// The boolean result of delete is ignored, so a missing file is passed over silently.
		file.delete();
	}

	@Override
	public void updateMerchants(List<Merchant> changedMerchants) {
		// A null list is a no-op.
		if (changedMerchants == null)
			return;
		Iterator<Merchant> it = changedMerchants.iterator();
		while (it.hasNext()) {
			Merchant currentMerchant = it.next();
			// Merchants in the local category are skipped. Every other merchant is deleted first
			// and re-persisted only when its symbology code is zero or more, so a negative code
			// removes it.
			if (!_localMerchantCategory.equals(currentMerchant.getGroup())) {
				_merchantStore.deleteMerchant(currentMerchant);
				if (currentMerchant.getSymbologyCode() >= 0) {
					_merchantStore.persist(currentMerchant);
				}
			}
		}
	}

	@Override
	public Cursor getMerchantsCursor(String category) {
		// A null category or the decorated all-merchants label both mean no category filter;
		// equals is called on the field, so a null category does not throw.
		return _allMerchantsDecoratedCategory.equals(category) || category == null ? _merchantStore.getMerchants()
				: _merchantStore.getMerchantsInCategory(category);
	}

	@Override
	public Cursor getFilteredMerchantsCursor(String category, String filter) {
		// Same category rule as getMerchantsCursor, with the filter passed through unchanged.
		return _allMerchantsDecoratedCategory.equals(category) || category == null ? _merchantStore
				.getFilteredMerchants(filter) : _merchantStore.getFilteredMerchantsInCategory(category, filter);
	}

	@Override
	public Cursor getGroupsCursor() {
		return _merchantStore.getGroupsCursor();
	}

	/**
	 * Returns an empty string for a name the store does not know.
	 */
	private String getMerchantImageUrl(String merchantName, boolean isThisHdpi) {
		String result;
		Merchant m = _merchantStore.get(merchantName);
		if (m != null) {
			String alternate = m.getAlternateLogo();
			String icon;
			// getAlternateLogo is dereferenced directly, so it must not return null; the literal
			// "none" means no alternate, and otherwise its ".gif" is dropped because an extension
			// is added below.
			if (!alternate.equals("none")) {
				icon = alternate.replace(".gif", "");
			} else if (m.getName().contains(_libraryMerchantName)) {
				icon = "Library";
			} else if (m.getName().equals(_otherMerchantDecoratedName)) {
				icon = "Other";
			} else {
				icon = m.getName();
				icon = stripParentheticalOut(icon);
				icon = Text.removeAllOccurences(icon, "/");
			}
			// Spaces and ampersands are replaced with %20 and %26; "Pet & Co (East)" is first cut
			// to "Pet & Co", then becomes "Pet%20%26%20Co" plus the extension.
			icon = Text.replaceAll(icon, " ", "%20");
			icon = Text.replaceAll(icon, "&", "%26");
			icon += isThisHdpi ? "@2x.gif" : ".gif";

			if (isThisHdpi) {
				result = CARDSTAR_HIRES_LOGO_URL + icon;
			} else {
				result = CARDSTAR_LOGO_URL + icon;
			}
		} else {
			result = "";
		}
		return result;
	}

	private String stripParentheticalOut(String icon) {
		// Cuts from the first '(' and also drops one space right before it: "Acme (Main St)" gives
		// "Acme", and a name starting with '(' gives "".
		int index = icon.indexOf("(");
		String result;
		if (index > -1) {
			if (index > 0 && icon.charAt(index - 1) == ' ')
				index--;
			result = icon.substring(0, index);
		} else {
			result = icon;
		}
		return result;
	}

	private String getLocalMerchantImageName(String cardMerchantName) {
		String icon = null;
		Merchant merchant = _merchantStore.get(cardMerchantName);
		if (merchant != null) {
			// Unlike getMerchantImageUrl, this checks the literal "Library" rather than the
			// resource label.
			if (merchant.getName().contains("Library")) {
				icon = "Library";
			} else {
				icon = merchant.getName();
				icon = stripParentheticalOut(icon);
			}
		} else {
			// For a name the store does not know, a case-insensitive substring match picks the
			// library or catch-all image.
			if (Text.containsIgnoreCase(cardMerchantName, "library")) {
				icon = "Library";
			} else if (Text.containsIgnoreCase(cardMerchantName, "other")) {
				icon = "Other";
			}
		}
		String result;
		// The same two substring tests guard this branch, so icon is always set on the else path;
		// an unknown name matching neither gets the fixed placeholder name.
		if (merchant == null
				&& !(Text.containsIgnoreCase(cardMerchantName, "library") || Text.containsIgnoreCase(cardMerchantName,
						"other"))) {
			Ln.w("Null merchant while attempting to get image name");
			result = "nullMerchant.gif";
		} else {
			result = Text.stripNonAlphabeticCharacters(icon).toLowerCase();
		}
		return result;
	}
}
