/*
 * Serves card operations by delegating storage to CardStore and adding merchant-aware logic on
 * top. It builds a sorted list of merchant codes, removes a merchant's bitmap after its card is
 * deleted, and backs up or restores every card as an XML file under the backup path. Backup writes
 * the cards in the store's current sort order. Restore parses the whole file before replacing the
 * stored cards, so a file that fails to parse leaves the store untouched. Failures in either
 * direction are logged and reported as false, not thrown.
 */
package com.oblavo.android.service.card;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Xml;

import com.oblavo.android.model.Card;
import com.oblavo.android.service.FileService;
import com.oblavo.android.service.merchants.MerchantService;
import com.oblavo.android.util.XmlPullParserUtil;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import roboguice.util.Ln;

@Singleton
class CardServiceImpl implements CardService {

  @Inject private MerchantService _merchantService;
  @Inject private CardStore _cardStore;
  @Inject private FileService _fileService;

  /**
   * Passed as the namespace to each require check while parsing.
   */
  private final String NS = "";

  CardServiceImpl() {

  }

  @Override
  public Card getCardByTitle(String title) {
    return _cardStore.getCardByTitle(title);
  }

  @Override
  public Card getCardById(long id) {
    return _cardStore.getCardById(id);
  }

  @Override
  public long getCardCount() {
    return _cardStore.getCount();
  }

  @Override
  public Integer[] getMerchantCodes() {

    ArrayList<Integer> _codes = new ArrayList<Integer>();

    Cursor c = _cardStore.getCardMerchantsCursor();

    try {
      int merchantColumn = c.getColumnIndex(CardStore.MERCHANT);

      while (c.moveToNext()) {

        String merchantName = c.getString(merchantColumn);

        if (_merchantService.isOtherMerchant(merchantName)) {
          continue;
        }

        _codes.add(_merchantService.getCode(merchantName));
      }

    } finally {
      // Closed in finally so the cursor is released even when a code lookup throws.
      if (c != null) {
        c.close();
      }
    }

    Collections.sort(_codes);
    return _codes.toArray(new Integer[_codes.size()]);
  }

  @Override
  public void deleteCard(Card card) {

    // The store reports true whenever its delete ran without an exception, even if no row matched
    // the title, so the bitmap is removed in that case too.
    if (_cardStore.deleteCard(card)) {
      _merchantService.deleteMerchantBitmap(card.getMerchant());
    }

  }

  @Override
  public boolean saveCardsToXml() {

    boolean success = false;

    Vector<Card> listToBackUp = _cardStore.loadAll();

    File backupDir = new File(_fileService.getBackupPath());

    // mkdirs also creates missing parent folders; its result is not checked, so a failure shows up
    // when the file is opened below.
    if (!backupDir.exists()) {
      backupDir.mkdirs();
    }

    File backupFile = new File(_fileService.getBackupPath() + "/CardStar_Backup.xml");

    try {

      // UTF-8 here matches the charset parseBackupFile uses to read the file back.
      Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(backupFile), "utf8"));

      writer.write("<cards>");

      for (Card cardForXML : listToBackUp) {

        writeCardXml(writer, cardForXML);

      }

      // Needed for parsing
      writer.write("</cards>");

      writer.close();

      success = true;

    } catch (Throwable e) {
      // Any Throwable, including I/O errors, ends here and the method returns false.
      Ln.e(e, "Failed to save cards to xml backup.");
    }

    return success;
  }

  @Override
  public boolean loadCardsFromXml() {

    boolean success = false;

    try {

      File backupFile = new File(_fileService.getBackupPath() + "/CardStar_Backup.xml");

      // With no backup file the method returns false and the existing cards stay as they are.
      if (!backupFile.exists()) {
        return success;
      }

      // Parsing comes before any deletion, so a malformed file throws here and the stored cards
      // survive.
      Vector<Card> restoredCards = parseBackupFile(backupFile);

      Vector<Card> cards = _cardStore.loadAll();

      // deleting all cards
      for (Card currentCard : cards) {

        _cardStore.deleteCard(currentCard);
      }

      // save restored cards
      for (int index = 0; index < restoredCards.size(); index++) {

        Card cardToRestore = restoredCards.elementAt(index);

        _cardStore.persist(cardToRestore);
      }

      success = true;

    } catch (Throwable e) {
      Ln.e(e, "Failed to load cards from xml.");
    }

    return success;
  }

  @Override
  public boolean updateCardPositions(List<Card> orderedList) {
    return _cardStore.updateCardPositions(orderedList);
  }

  /**
   * Emits one flat card element. Code, merchant and title are HTML-escaped so characters like < or
   * & survive parsing, while symbology and the codabar values are written unescaped. A null
   * codabar value is written as the text null, which parseCard turns back into null.
   */
  private void writeCardXml(Writer writer, Card card) throws IOException {

    writer.write("<card>");

    writer.write("<code>");
    writer.write(TextUtils.htmlEncode(card.getCode()));
    writer.write("</code>");

    writer.write("<merchant>");
    writer.write(TextUtils.htmlEncode(card.getMerchant()));
    writer.write("</merchant>");

    writer.write("<title>");
    writer.write(TextUtils.htmlEncode(card.getTitle()));
    writer.write("</title>");

    writer.write("<symbology>");
    writer.write(card.getSymbology());
    writer.write("</symbology>");

    writer.write("<inverted>");
    writer.write(Boolean.toString(card.isInverted()));
    writer.write("</inverted>");

    writer.write("<scanned>");
    writer.write(Boolean.toString(card.isScanned()));
    writer.write("</scanned>");

    writer.write("<showBarcode>");
    writer.write(Boolean.toString(card.isShowBarcode()));
    writer.write("</showBarcode>");

    writer.write("<codabarStart>");
    writer.write(card.getCodabarStart() == null ? "null" : card.getCodabarStart());
    writer.write("</codabarStart>");

    writer.write("<codabarEnd>");
    writer.write(card.getCodabarEnd() == null ? "null" : card.getCodabarEnd());
    writer.write("</codabarEnd>");

    writer.write("</card>");
  }

  private Vector<Card> parseBackupFile(File backupFile) throws XmlPullParserException, IOException {

    XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
    xpp.setInput(new StringReader(FileUtils.readFileToString(backupFile, "utf8")));

    xpp.setFeature(Xml.FEATURE_RELAXED, true);

    xpp.nextTag();
    xpp.require(XmlPullParser.START_TAG, NS, "cards");

    Vector<Card> vector = new Vector<Card>();

    while (xpp.nextTag() == XmlPullParser.START_TAG) {

      xpp.require(XmlPullParser.START_TAG, NS, null);
      String xppName = xpp.getName();
      if ("card".equals(xppName)) {
        vector.addElement(parseCard(xpp));
        continue;
      }

      Ln.i("Tag to be skipped: " + xppName);

      XmlPullParserUtil.skipSubTree(xpp);
    }

    return vector;
  }

  /**
   * Called with the parser on a card start tag and returns once nextTag reaches the card's end
   * tag. Each known child is read with nextText, which leaves the parser on that child's end tag,
   * so the next nextTag moves to the following sibling. Children missing from the file leave the
   * new Card's defaults in place.
   */
  private Card parseCard(XmlPullParser xpp) throws IOException, XmlPullParserException {

    Card card = new Card();

    while (xpp.nextTag() == XmlPullParser.START_TAG) {

      String xppName = xpp.getName();

      if ("code".equals(xppName)) {
        card.setCode(xpp.nextText());
        continue;
      }

      if ("merchant".equals(xppName)) {
        card.setMerchant(xpp.nextText());
        continue;
      }

      if ("title".equals(xppName)) {
        card.setTitle(xpp.nextText());
        continue;
      }

      if ("symbology".equals(xppName)) {
        card.setSymbology(xpp.nextText());
        continue;
      }

      if ("inverted".equals(xppName)) {

        String text = xpp.nextText();

        // Any text other than exactly false counts as true, so "False" or an empty element both
        // give true.
        if (text.equals("false")) {
          card.setInverted(false);
        } else {
          card.setInverted(true);
        }

        continue;
      }

      if ("scanned".equals(xppName)) {

        String text = xpp.nextText();

        if (text.equals("false")) {
          card.setScanned(false);
        } else {
          card.setScanned(true);
        }

        continue;
      }

      if ("showBarcode".equals(xppName)) {

        String text = xpp.nextText();

        if (text.equals("false")) {
          card.setShowBarcode(false);
        } else {
          card.setShowBarcode(true);
        }

        continue;
      }

      if ("codabarStart".equals(xppName)) {

        String text = xpp.nextText();
        {
          // The literal text null restores a null value, mirroring how writeCardXml wrote it.
          if (text.equals("null")) {
            card.setCodabarStart(null);
          } else {
            card.setCodabarStart(text);
          }
          continue;
        }
      }

      if ("codabarEnd".equals(xppName)) {

        String text = xpp.nextText();

        if (text.equals("null")) {
          card.setCodabarEnd(null);
        } else {
          card.setCodabarEnd(text);
        }

        continue;
      }

      // Unknown children are skipped whole so the loop stays aligned on the card's direct
      // children.
      XmlPullParserUtil.skipSubTree(xpp);
        Ln.w("XML tag skipped while restoring cards! No tag should be skipped!");

    }

    return card;
  }

  @Override
  public void persist(Card card) {
    _cardStore.persist(card);
  }

  @Override
  public boolean hasCardWithTitle(String title) {
    return _cardStore.hasCardWithTitle(title);
  }

  @Override
  public boolean hasCardWithMerchant(String merchantName) {
    return _cardStore.hasCardWithMerchant(merchantName);
  }

  @Override
  public Cursor getCardsAndDealsCursor(boolean autoSortEnabled) {
    return _cardStore.getCardsAndDealsCursor(autoSortEnabled);
  }

  @Override
  public Cursor getCardsCursor(boolean autoSortEnabled) {
    return _cardStore.getCardsCursor(autoSortEnabled);
  }
}
