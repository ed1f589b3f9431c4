/*
 * Keeps the user's cards in a local database and moves them to and from a card service as plist
 * XML. Most CardStore calls pass straight to the injected CardDatabase. The backup path serializes
 * every stored card with buildPlistBackup and writeCardPlist and uploads the text. The restore and
 * sync paths parse a received payload with parseBackupPlist and parseCardPlaces, then replace the
 * whole table. Each of these paths parses the full payload before calling deleteAll, so a payload
 * that cannot be read leaves the stored cards as they were. A deprecated path reads an older card
 * XML file from the backup directory in the same way.
 */
package com.oblavo.android.service.cards;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Xml;

import com.oblavo.android.R;
import com.oblavo.android.util.XmlUtils;
import com.oblavo.android.model.Card2;
import com.oblavo.android.model.Match;
import com.oblavo.android.service.CacheStorage;
import com.oblavo.android.service.PreferenceService;
import com.oblavo.android.service.merchants.MerchantRepository;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import roboguice.inject.InjectResource;
import roboguice.util.Ln;

@Singleton
class CardManager implements CardStore {
	private final String label = "";
	/**
	 * Merchant lookup, assigned through the constructor. listMerchantIds uses it to drop names
	 * that isOtherMerchant accepts and to turn the remaining names into numeric ids.
	 */
	@Inject private final MerchantRepository merchants;
	/**
	 * Id of a fixed merchant name, looked up once in the constructor. listMerchantIds adds it to
	 * every result, even when there are no cards.
	 */
	private final int connectMerchantId;
	/**
	 * Receives the last backup date and the last auto-sync time, and only after a transfer
	 * succeeds.
	 */
	@Inject private PreferenceService settings;
	/**
	 * Carries out the transfers, and also encrypts and decrypts card numbers using the card's
	 * merchant as the key.
	 */
	@Inject private CardSyncService syncService;
    @Inject private CardDatabase cardDao;
    @Inject private CacheStorage storage;
    /**
     * Failure message returned when a received plist cannot be parsed.
     */
    @InjectResource(R.string.reading_cards_error) private String readingCardsError;

    @Inject
    private CardManager(MerchantRepository merchants) {
        this.merchants = merchants;
        this.connectMerchantId = this.merchants.getMerchantId("CardStar Connect");
    }

    @Override
    public Card2 findByTitle(String cardTitle) {
        return cardDao.findByTitle(cardTitle);
    }

    @Override
    public Card2 findById(long cardId) {
        return cardDao.findById(cardId);
    }

    @Override
    public long count() {
        return cardDao.count();
    }

    @Override
    public Integer[] listMerchantIds() {
        // Collects one id per merchant name that the card table reports, after filtering. For
        // example, names that map to 7 and 3, plus a fixed merchant id of 5, give the sorted
        // result [3, 5, 7].
        final ArrayList<Integer> merchantIds = new ArrayList<Integer>();

        final Cursor cursor = cardDao.queryMerchants();
        try {
            // The column index is looked up once before the loop and stays valid for every row.
            final int column = cursor.getColumnIndex("Merchant");
            while (cursor.moveToNext()) {
                final String merchant = cursor.getString(column);
                if (!merchants.isOtherMerchant(merchant)) {
                    merchantIds.add(merchants.getMerchantId(merchant));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Added after the loop, so the fixed merchant is present even when the table is empty.
        merchantIds.add(connectMerchantId);
        Collections.sort(merchantIds);
        return merchantIds.toArray(new Integer[merchantIds.size()]);
    }

    @Override
    public void deleteCard(Card2 card) {
        cardDao.deleteCard(card);
    }

    /**
     * Restores cards from the older XML backup file in the backup directory. It returns false when
     * the file is absent, and returns true only after every parsed card has been saved.
     */
    @Deprecated
    @Override
    public boolean restoreLegacyBackup() {
        try {
            final File file = new File(storage.getBackupPath() + "/" + "CardStar_Backup.xml");
            if (file.exists()) {
                // Parsing finishes before deleteAll, so a malformed file throws here and the
                // existing cards stay untouched.
                final Vector<Card2> cards = parseCardsXml(file);
                cardDao.deleteAll();
                for (int i = 0; i < cards.size(); i++) {
                    final Card2 c = cards.elementAt(i);
                    cardDao.saveCard(c);
                }
                return true;
            } else {
                return false;
            }
        } catch (Throwable ex) {
            Ln.e(ex, "Failed to load cards from xml.");
        }
        return false;
    }

    @Override
    public boolean updateOrder(List<Card2> cards) {
        return cardDao.updateOrder(cards);
    }

    @Deprecated
    private Vector<Card2> parseCardsXml(File file) throws IOException, XmlPullParserException {
        final Vector<Card2> cards = new Vector<Card2>();
        final XmlPullParser xmlParser = XmlPullParserFactory.newInstance().newPullParser();
        xmlParser.setInput(new StringReader(FileUtils.readFileToString(file, "utf8")));
        xmlParser.setFeature(Xml.FEATURE_RELAXED, true);
        // Moves to the root start tag; require throws unless that tag is cards.
        xmlParser.nextTag();
        xmlParser.require(XmlPullParser.START_TAG, "", "cards");
        // The loop ends when nextTag reaches the end tag of cards. Non-whitespace text between
        // children makes nextTag throw.
        while (xmlParser.nextTag() == XmlPullParser.START_TAG) {
            // The null name lets any element through; only the start-tag event and the empty
            // namespace are checked.
            xmlParser.require(XmlPullParser.START_TAG, "", null);
            final String name = xmlParser.getName();
            if ("card".equals(name)) {
                final Card2 card = this.parseCard(xmlParser);
                cards.addElement(card);
            } else {
                Ln.i("Tag to be skipped: " + name);
                XmlUtils.skipSubtree(xmlParser);
            }
        }
        return cards;
    }

    @Deprecated
    private Card2 parseCard(XmlPullParser xmlParser) throws IOException, XmlPullParserException {
        final Card2 card = new Card2();

        while (xmlParser.nextTag() == XmlPullParser.START_TAG) {
            final String nodeName = xmlParser.getName();
            if ("code".equals(nodeName)) {
                card.setCode(xmlParser.nextText());
            } else if ("merchant".equals(nodeName)) {
                card.setMerchant(xmlParser.nextText());
            } else if ("title".equals(nodeName)) {
                card.setTitle(xmlParser.nextText());
            } else if ("symbology".equals(nodeName)) {
                card.setFormat(xmlParser.nextText());
            } else if ("inverted".equals(nodeName)) {
                // Only the exact text false clears the flag. Any other value, including an empty
                // one or False, sets it.
                if (xmlParser.nextText().equals("false")) {
                    card.setInverted(false);
                } else {
                    card.setInverted(true);
                }
            } else if ("scanned".equals(nodeName)) {
                if (xmlParser.nextText().equals("false")) {
                    card.setScanned(false);
                } else {
                    card.setScanned(true);
                }
            } else if ("showBarcode".equals(nodeName)) {
                // The value is read only to move past the element. Its text is ignored, and the
                // legacy display flag is always set.
                xmlParser.nextText();
                card.setBarcodeDisplayedLegacy(true);
            } else if ("codabarStart".equals(nodeName)) {
                final String start = xmlParser.nextText();
                // The literal text null stands for no character; the codabarEnd branch below
                // treats it the same way.
                if (start.equals("null")) {
                    card.setStartChar(null);
                } else {
                    card.setStartChar(start);
                }
            } else if ("codabarEnd".equals(nodeName)) {
                final String end = xmlParser.nextText();
                if (end.equals("null")) {
                    card.setEndChar(null);
                } else {
                    card.setEndChar(end);
                }
            } else {
                // An unknown child is skipped whole, so the loop stays at card level.
                XmlUtils.skipSubtree(xmlParser);
                Ln.w("XML tag skipped while restoring cards! No tag should be skipped!");
            }
        }
        return card;
    }

    @Override
    public void saveCard(Card2 card) {
        cardDao.saveCard(card);
    }

    @Override
    public boolean hasTitle(String title) {
        return cardDao.hasTitle(title);
    }

    @Override
    public boolean hasMerchant(String issuer) {
        return cardDao.hasMerchant(issuer);
    }

    @Override
    public Cursor queryCardsWithDealCounts(boolean useAlpha) {
        return cardDao.queryCardsWithDealCounts(useAlpha);
    }

    @Override
    public Cursor queryCardsWithoutDealCounts(boolean useAlpha) {
        return cardDao.queryCardsWithoutDealCounts(useAlpha);
    }

    @Override
    public ServiceResult backupCards(final String userId, final String email, final String pin) {
        // Needs a pin and at least one of userId or email. An empty pin, or both ids empty, fails
        // with a null message before anything is uploaded.
        final boolean errorEmpty = TextUtils.isEmpty(userId) && TextUtils.isEmpty(email);
        if (errorEmpty || TextUtils.isEmpty(pin)) {
            return ServiceResult.failure(null);
        }
        // The whole table is serialized before upload. buildPlistBackup returns null if the
        // serializer throws.
        final String plist = buildPlistBackup();
        final ServiceResult result = syncService.uploadCards(userId, email, pin, plist);
        if (result.succeeded) {
            // Recorded in epoch milliseconds, and only after a successful upload.
            settings.setLastBackupDate(new Date().getTime());
        }
        return result;
    }

    @Override
    public ServiceResult restoreBackup(final String userId, final String email, final String pin) {
        // Uses the same input rule as backupCards: a pin plus at least one of userId or email.
        final boolean errorEmpty = TextUtils.isEmpty(userId) && TextUtils.isEmpty(email);
        if (errorEmpty || TextUtils.isEmpty(pin)) {
            return ServiceResult.failure(null);
        }

        final DownloadResult result = syncService.downloadBackup(userId, email, pin);
        if (result.succeeded) {
            // Parsed before deleteAll, so a null list (an unreadable payload) returns the error
            // message and keeps the stored cards.
            final ArrayList<Card2> cards = parseBackupPlist(result.payload, userId);
            if (cards == null) {
                return ServiceResult.failure(readingCardsError);
            }
            cardDao.deleteAll();
            // Cards are saved in payload order, and updateOrder then receives the same list, so
            // the stored order follows the backup.
            for (Card2 card : cards) {
                cardDao.saveCard(card);
            }
            cardDao.updateOrder(cards);
            // Runs only after the table has been replaced.
            syncService.updateUser(userId);
        }
        // When the download fails, its result is returned as received and the table is not
        // touched.
        return result;
    }

    @Override
    public ServiceResult restoreByCode(final String pin) {
        // Needs only a pin. The owning account comes back in result.account and is used both as
        // the parse argument and for updateUser.
        if (TextUtils.isEmpty(pin)) {
            return ServiceResult.failure(null);
        }

        final FetchResult result = syncService.fetchCards(pin);
        if (result.succeeded) {
            final ArrayList<Card2> cards = parseBackupPlist(result.payload, result.account);
            if (cards == null) {
                return ServiceResult.failure(readingCardsError);
            }
            cardDao.deleteAll();
            for (Card2 card : cards) {
                cardDao.saveCard(card);
            }
            cardDao.updateOrder(cards);
        }
        if (result.succeeded) {
            syncService.updateUser(result.account);
        }
        return result;
    }

    @Override
    public ServiceResult syncCards(final String userId, final String pin) {
        // Unlike backup and restore, this requires both userId and pin; email plays no part.
        final boolean errorEmpty = TextUtils.isEmpty(userId) || TextUtils.isEmpty(pin);
        if (errorEmpty) {
            return ServiceResult.failure(null);
        }

        final DownloadResult result = syncService.downloadCards(userId, pin);
        if (result.succeeded) {
            final ArrayList<Card2> cards = parseBackupPlist(result.payload, userId);
            if (cards == null) {
                return ServiceResult.failure(readingCardsError);
            }
            cardDao.deleteAll();
            for (Card2 card : cards) {
                cardDao.saveCard(card);
            }
            cardDao.updateOrder(cards);
            if (result.succeeded) {
                // Set only after the cards have been replaced.
                settings.setLastAutoSyncTime(System.currentTimeMillis());
            }
        }
        return result;
    }

    /**
     * Builds a property list document: a plist root holding one array, with one dict per stored
     * card written by writeCardPlist. Serializer errors are logged and produce null instead of a
     * document.
     */
    private String buildPlistBackup() {
        try {
            final XmlSerializer serializer = Xml.newSerializer();
            final StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            final String indent = "http://xmlpull.org/v1/doc/features.html#indent-output";
            final boolean indentFeature = true;
            // Indented output puts whitespace text between elements; parseBackupPlist steps past
            // those text events.
            serializer.setFeature(indent, indentFeature);
            serializer.startDocument("UTF-8", null);
            serializer.docdecl("plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\"");
            serializer.startTag(null, "plist").attribute(null, "version", "1.0");
            serializer.startTag(null, "array");
            for (Card2 card : cardDao.loadAll(false)) {
                this.writeCardPlist(card, serializer);
            }
            serializer.endTag(null, "array");
            serializer.endTag(null, "plist");
            serializer.endDocument();
            return writer.toString();
        } catch (IllegalArgumentException ex) {
            Ln.e(ex);
        } catch (IllegalStateException ex) {
            Ln.e(ex);
        } catch (IOException ex) {
            Ln.e(ex);
        }
        return null;
    }

    /**
     * Writes one card as a dict of alternating key and value elements. parseBackupPlist routes
     * each value by the text of the key before it, comparing without regard to case, so key names
     * here must stay in step with that reader. Booleans are written as YES or NO.
     */
    private void writeCardPlist(Card2 card, XmlSerializer serializer) throws IOException {
        serializer.startTag(null, "dict");
        serializer.startTag(null, "key").text("Inverted").endTag(null, "key");
        serializer.startTag(null, "string").text(this.toYesNo(card.isInverted())).endTag(null, "string");
        serializer.startTag(null, "key").text("Merchant").endTag(null, "key");
        serializer.startTag(null, "string").text(card.getMerchant()).endTag(null, "string");
        serializer.startTag(null, "key").text("SecureNumber").endTag(null, "key");
        // The number is written only in encrypted form, keyed by the merchant. The reader needs
        // Merchant as well to decrypt it.
        final String encryptSecureNumber = syncService.encryptSecureNumber(card.getMerchant(), card.getCode());
        serializer.startTag(null, "string").text(encryptSecureNumber).endTag(null, "string");
        serializer.startTag(null, "key").text("Favorite").endTag(null, "key");
        serializer.startTag(null, "string").text(this.toYesNo(card.isFavorite())).endTag(null, "string");
        serializer.startTag(null, "key").text("Landscape").endTag(null, "key");
        serializer.startTag(null, "string").text(this.toYesNo(card.isLandscape())).endTag(null, "string");
        // Written only when the card has a serial; otherwise the reader never calls setSerial for
        // this card.
        if (card.hasSerial()) {
            serializer.startTag(null, "key").text("Serial").endTag(null, "key");
            serializer.startTag(null, "string").text(card.getSerial()).endTag(null, "string");
        }
        serializer.startTag(null, "key").text("Display").endTag(null, "key");
        serializer.startTag(null, "string").text(this.toYesNo(card.isBarcodeDisplayed())).endTag(null, "string");
        final Match[] places = card.getPlaces();
        // Places is written only when the card has at least one place.
        if (places.length > 0) {
            serializer.startTag(null, "key").text("Places").endTag(null, "key");
            serializer.startTag(null, "array");
            for (int i = 0; i < places.length; ++i) {
                final Match place = places[i];
                serializer.startTag(null, "dict");
                serializer.startTag(null, "key").text("Count").endTag(null, "key");
                // Count is written as a plist integer, and the coordinates and sizes as real
                // values in Float.toString form, such as 1.5, which Float.parseFloat reads back.
                serializer.startTag(null, "integer").text(Integer.toString(place.getCount())).endTag(null, "integer");
                serializer.startTag(null, "key").text("Distance").endTag(null, "key");
                serializer.startTag(null, "real").text(Float.toString(place.getDistance())).endTag(null, "real");
                serializer.startTag(null, "key").text("Latitude").endTag(null, "key");
                serializer.startTag(null, "real").text(Float.toString(place.getLatitude())).endTag(null, "real");
                serializer.startTag(null, "key").text("Longitude").endTag(null, "key");
                serializer.startTag(null, "real").text(Float.toString(place.getLongitude())).endTag(null, "real");
                serializer.startTag(null, "key").text("Merchant").endTag(null, "key");
                serializer.startTag(null, "string").text(place.getMerchant()).endTag(null, "string");
                serializer.startTag(null, "key").text("Radius").endTag(null, "key");
                serializer.startTag(null, "real").text(Float.toString(place.getRadius())).endTag(null, "real");
                serializer.startTag(null, "key").text("Title").endTag(null, "key");
                serializer.startTag(null, "string").text(place.getTitle()).endTag(null, "string");
                // VenueID is written only when the place has one.
                if (place.hasVenueId()) {
                    serializer.startTag(null, "key").text("VenueID").endTag(null, "key");
                    serializer.startTag(null, "string").text(place.getVenueId()).endTag(null, "string");
                }
                serializer.endTag(null, "dict");
            }
            serializer.endTag(null, "array");
        }
        // Symbology is written before ScanSymbology. The reader takes the "(Scanned)" placeholder
        // from Symbology first, then ScanSymbology overwrites it and marks the card scanned, so the
        // placeholder is never kept.
        if (card.isScanned()) {
            serializer.startTag(null, "key").text("Symbology").endTag(null, "key");
            serializer.startTag(null, "string").text("(Scanned)").endTag(null, "string");
            serializer.startTag(null, "key").text("ScanSymbology").endTag(null, "key");
            serializer.startTag(null, "string").text(this.symbologyName(card)).endTag(null, "string");
        } else {
            serializer.startTag(null, "key").text("Symbology").endTag(null, "key");
            serializer.startTag(null, "string").text(this.symbologyName(card)).endTag(null, "string");
        }
        serializer.startTag(null, "key").text("Title").endTag(null, "key");
        serializer.startTag(null, "string").text(card.getTitle()).endTag(null, "string");
        serializer.startTag(null, "key").text("Width").endTag(null, "key");
        // Width is written as a string element, and the reader passes its text straight to
        // setWidth.
        serializer.startTag(null, "string").text(card.getWidth()).endTag(null, "string");
        serializer.endTag(null, "dict");
    }

    /**
     * The reader treats yes in any case as true and any other text as false.
     */
    private String toYesNo(boolean value) {
        return (value) ? "YES" : "NO";
    }

    /**
     * Codabar formats carry their start and end characters in the name. For example, format
     * Codabar with start A and end B gives Codabar AB; every other format is written unchanged.
     */
    private String symbologyName(Card2 card) {
        String name = card.getFormat();
        if (name.equals("Codabar")) {
            name = name + ' ' + card.getStartChar() + card.getEndChar();
        }
        return name;
    }

    /**
     * Parses a plist card array. On any XML, IO or null-pointer failure, or a document that ends
     * before its tags are closed, it returns null.
     */
    private ArrayList<Card2> parseBackupPlist(String xml, String email) {
        final ArrayList<Card2> cards = new ArrayList<Card2>();
        try {
            final XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setFeature(Xml.FEATURE_RELAXED, true);
            parser.setInput(new StringReader(xml));
            XmlUtils.skipToStartTag(parser, "dict");
            int event = parser.getEventType();
            // Holds the card being filled. It stays null until the first dict start tag, so a
            // value that appears before any dict causes a NullPointerException, and the method
            // returns null.
            Card2 card = null;
            // Text of the most recent key element. Each value element that follows is routed by
            // this text, compared without regard to case.
            String key = "";
            // An encrypted number that arrives before its card's Merchant is kept here until the
            // merchant is known.
            String secureNumber = null;
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG: {
                        // Each dict start begins a new card. Place dicts never arrive here because
                        // parseCardPlaces consumes the Places array itself.
                        if (parser.getName().equals("dict")) {
                            card = new Card2();
                            break;
                        }
                        if (parser.getName().equals("key")) {
                            // nextText leaves the parser on the key's end tag, which the END_TAG
                            // case ignores.
                            key = parser.nextText();
                            break;
                        }
                        if (key.equalsIgnoreCase("inverted")) {
                            card.setInverted(parser.nextText().equalsIgnoreCase("yes"));
                            break;
                        }
                        // Decryption needs both Merchant and SecureNumber, and they may come in
                        // either order; whichever arrives second calls decryptSecureNumber. For
                        // example, if SecureNumber comes first, the cipher text is stored, and
                        // this branch later decrypts it and clears the holder.
                        if (key.equalsIgnoreCase("merchant")) {
                            card.setMerchant(parser.nextText());
                            if (!TextUtils.isEmpty(secureNumber)) {
                                card.setCode(syncService.decryptSecureNumber(card.getMerchant(), secureNumber));
                                secureNumber = null;
                                break;
                            }
                            break;
                        }
                        if (key.equalsIgnoreCase("securenumber")) {
                            secureNumber = parser.nextText();
                            if (!TextUtils.isEmpty(card.getMerchant())) {
                                card.setCode(syncService.decryptSecureNumber(card.getMerchant(), secureNumber));
                                secureNumber = null;
                                break;
                            }
                            break;
                        }
                        // A plain Number key sets the code directly, with no decryption.
                        if (key.equalsIgnoreCase("number")) {
                            card.setCode(parser.nextText());
                            break;
                        }
                        if (key.equalsIgnoreCase("symbology")) {
                            // Once ScanSymbology has marked the card scanned, a later Symbology
                            // value cannot replace the format.
                            if (!card.isScanned()) {
                                card.setFormat(parser.nextText());
                                break;
                            }
                            break;
                        }
                        // ScanSymbology marks the card scanned and replaces any format that
                        // Symbology set earlier.
                        if (key.equalsIgnoreCase("scansymbology")) {
                            card.setScanned(true);
                            card.setFormat(parser.nextText());
                            break;
                        }
                        if (key.equalsIgnoreCase("title")) {
                            card.setTitle(parser.nextText());
                            break;
                        }
                        if (key.equalsIgnoreCase("width")) {
                            card.setWidth(parser.nextText());
                            break;
                        }
                        if (key.equalsIgnoreCase("landscape")) {
                            card.setLandscape(parser.nextText().equalsIgnoreCase("yes"));
                            break;
                        }
                        if (key.equalsIgnoreCase("favorite")) {
                            card.setFavorite(parser.nextText().equalsIgnoreCase("yes"));
                            break;
                        }
                        if (key.equalsIgnoreCase("serial")) {
                            card.setSerial(parser.nextText());
                            break;
                        }
                        if (key.equalsIgnoreCase("display")) {
                            card.setBarcodeDisplayed(parser.nextText().equalsIgnoreCase("yes"));
                            break;
                        }
                        // Jumps to the first place dict and lets parseCardPlaces read the whole
                        // array. It returns on the array's end tag, and the outer loop then steps
                        // past that tag.
                        if (key.equalsIgnoreCase("places")) {
                            XmlUtils.skipToStartTag(parser, "dict");
                            this.parseCardPlaces(parser, card);
                            break;
                        }
                        // The value element of an unknown key is then walked through event by
                        // event; its end tag is not dict, so it adds nothing.
                        Ln.d("Unknown key: " + key + " tag: " + parser.getName());
                        break;
                    }
                    case XmlPullParser.END_TAG: {
                        // A dict end tag completes the current card and adds it to the list. The
                        // end tags of the outer array and of plist are ignored.
                        if (parser.getName().equals("dict")) {
                            cards.add(card);
                            break;
                        }
                        break;
                    }
                    default: {
                        Ln.v("Skipped event type: " + event + " name: " + parser.getName());
                        break;
                    }
                }
                if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                    Ln.v("END_DOCUMENT");
                    break;
                }
                // Whitespace between elements arrives as a TEXT event. Skipping it means the
                // switch sees only tags.
                event = parser.next();
                if (event == XmlPullParser.TEXT) {
                    event = parser.next();
                }
            }
            // In relaxed mode a reply cut off midway reaches END_DOCUMENT without an error, with
            // its tags still open.
            if (parser.getDepth() > 0) {
                return null;
            }
            return cards;
        } catch (XmlPullParserException ex) {
            Ln.e(ex);
        } catch (IOException ex2) {
            Ln.e(ex2);
        } catch (NullPointerException nex) {
            Ln.e(nex);
        }
        return null;
    }

    /**
     * Reads place dicts into Match objects until the end tag of the Places array, adding each
     * place to the card at its dict end tag, and leaves the parser on the array's end tag. A
     * numeric value that fails to parse is logged and that setter is skipped; the rest of the
     * place is still read.
     */
    private void parseCardPlaces(XmlPullParser parser, Card2 card) throws IOException, XmlPullParserException {
        int event = parser.getEventType();
        Match place = null;
        String key = null;
        // Keeps going through the end tags of nested dict and value elements; only the end of the
        // array stops the loop.
        while (event != XmlPullParser.END_TAG || !parser.getName().equals("array")) {
            switch (parser.getEventType()) {
                case XmlPullParser.START_TAG: {
                    if (parser.getName().equals("dict")) {
                        place = new Match();
                        break;
                    }
                    if (parser.getName().equals("key")) {
                        key = parser.nextText();
                        break;
                    }
                    if (key.equalsIgnoreCase("count")) {
                        try {
                            place.setCount(Integer.parseInt(parser.nextText()));
                        } catch (NumberFormatException ex) {
                            Ln.e(ex, "Failed to parse count");
                        }
                        break;
                    } else if (key.equalsIgnoreCase("distance")) {
                        try {
                            place.setDistance(Float.parseFloat(parser.nextText()));
                        } catch (NumberFormatException ex) {
                            Ln.e(ex, "Failed to parse distance");
                        }
                        break;
                    } else if (key.equalsIgnoreCase("latitude")) {
                        try {
                            place.setLatitude(Float.parseFloat(parser.nextText()));
                        } catch (NumberFormatException ex) {
                            Ln.e(ex, "Failed to parse latitude");
                        }
                        break;
                    } else if (key.equalsIgnoreCase("longitude")) {
                        try {
                            place.setLongitude(Float.parseFloat(parser.nextText()));
                        } catch (NumberFormatException ex) {
                            Ln.e(ex, "Failed to parse longitude");
                        }
                        break;
                    } else if (key.equalsIgnoreCase("merchant")) {
                        place.setMerchant(parser.nextText());
                        break;
                    } else if (key.equalsIgnoreCase("radius")) {
                        try {
                            place.setRadius(Float.parseFloat(parser.nextText()));
                        } catch (NumberFormatException ex) {
                            Ln.e(ex, "Failed to parse radius");
                        }
                        break;
                    } else if (key.equalsIgnoreCase("title")) {
                        place.setTitle(parser.nextText());
                        break;
                    } else {
                        // VenueID is optional. Any other key is ignored, and its value element is
                        // walked through.
                        if (key.equalsIgnoreCase("venueid")) {
                            place.setVenueId(parser.nextText());
                        }
                        break;
                    }
                }
                case XmlPullParser.END_TAG: {
                    if (parser.getName().equals("dict")) {
                        card.addPlace(place);
                        break;
                    }
                    break;
                }
            }
            // Stopping at end of input keeps a truncated array from looping. The caller then sees
            // open tags through its depth check and returns null.
            if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                break;
            }
            event = parser.next();
            if (event == XmlPullParser.TEXT) {
                event = parser.next();
            }
        }
    }
}
