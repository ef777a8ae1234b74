/*
 * Builds the fixed, ordered catalogue of selectable languages, each pairing a flag drawable with a
 * Locale, and looks entries up by language and country codes. Some entries are added only on newer
 * API levels, so an index into langList, selectedItem included, holds only for the device that
 * built it. Both lookups scan from the end. They prefer an entry matching language and country,
 * and otherwise fall back to the lowest-index entry with that language.
 */
package com.mibera.whitenoise;

import android.os.Build;

import java.util.ArrayList;
import java.util.Locale;

public class Languages {

    /**
     * One catalogue entry. langSound and mustDownload stay false unless a constructor taking them
     * is used. The copy constructor shares the same Locale object.
     */
    public class language{

        public language(){
            langListItemImage = -1;
            langListLocale = null;
            langSound = false;
            mustDownload = false;
        }
        public language(language lan){
            langListItemImage = lan.langListItemImage;
            langListLocale = lan.langListLocale;
            langSound = lan.langSound;
            mustDownload = lan.mustDownload;
        }

        public language(int resId, Locale l){
            langListItemImage = resId;
            langListLocale = l;
            langSound = false;
            mustDownload = false;
        }
        public language(int resId, Locale l, boolean soundAvailable){
            langListItemImage = resId;
            langListLocale = l;
            langSound = soundAvailable;
            mustDownload = false;
        }
        public language(int resId, Locale l, boolean soundAvailable, boolean mustDownload){
            langListItemImage = resId;
            langListLocale = l;
            langSound = soundAvailable;
            this.mustDownload = mustDownload;
        }

        public int     langListItemImage;
        public Locale  langListLocale;
        public boolean langSound;
        public boolean mustDownload;
    }

    /**
     * The order of additions fixes the positions used by the list adapter and by selectedItem.
     */
    public ArrayList<language> langList = new ArrayList<language>();
    public int         selectedItem;

    public Languages(){
        langList.add(new language(R.drawable.gb, new Locale("en", "GB")));
        langList.add(new language(R.drawable.pl, new Locale("pl", "PL")));
        langList.add(new language(R.drawable.de, new Locale("de", "DE")));
        langList.add(new language(R.drawable.pt, new Locale("pt", "PT")));
        langList.add(new language(R.drawable.br, new Locale("pt", "BR")));
        langList.add(new language(R.drawable.ru, new Locale("ru", "RU")));
        langList.add(new language(R.drawable.it, new Locale("it", "IT")));
        langList.add(new language(R.drawable.es, new Locale("es", "ES")));
        langList.add(new language(R.drawable.hu, new Locale("hu", "HU")));
        langList.add(new language(R.drawable.in, new Locale("hi", "IN")));
        langList.add(new language(R.drawable.ae, new Locale("ar", "EG")));
        langList.add(new language(R.drawable.cn, new Locale("zh", "CN")));
        langList.add(new language(R.drawable.fr, new Locale("fr", "FR")));
        langList.add(new language(R.drawable.cz, new Locale("cs", "CZ")));
        langList.add(new language(R.drawable.sk, new Locale("sk", "SK")));
        langList.add(new language(R.drawable.jp, new Locale("ja", "JP")));
        langList.add(new language(R.drawable.se, new Locale("sv", "SE")));
        langList.add(new language(R.drawable.dk, new Locale("da", "DK")));
        langList.add(new language(R.drawable.bg, new Locale("bg", "BG")));
        langList.add(new language(R.drawable.el, new Locale("el", "GR")));
        langList.add(new language(R.drawable.ro, new Locale("ro", "RO")));
        langList.add(new language(R.drawable.tr, new Locale("tr", "TR")));
        langList.add(new language(R.drawable.vn, new Locale("vi", "VN")));
        langList.add(new language(R.drawable.hr, new Locale("hr", "HR")));
        langList.add(new language(R.drawable.ir, new Locale("fa", "IR")));
        langList.add(new language(R.drawable.ks, new Locale("ko", "KR")));
        langList.add(new language(R.drawable.id, new Locale("in", "ID"))); //legacy ISO 639 code for Indonesian
        langList.add(new language(R.drawable.nl, new Locale("nl", "NL")));
        langList.add(new language(R.drawable.no, new Locale("no", "NO")));
        langList.add(new language(R.drawable.fi, new Locale("fi", "FI")));
        langList.add(new language(R.drawable.ph, new Locale("tl", "PH")));
        langList.add(new language(R.drawable.ua, new Locale("uk", "UA")));
        langList.add(new language(R.drawable.ms, new Locale("ms", "MY")));
        // Because of these API-level checks, the last two entries move: sr-RS is at index 39 when
        // all conditional entries are present and at 33 when none are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            langList.add(new language(R.drawable.bd, new Locale("bn", "BD")));
            langList.add(new language(R.drawable.in, new Locale("mr", "IN")));
            langList.add(new language(R.drawable.in, new Locale("ta", "IN")));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            langList.add(new language(R.drawable.in, new Locale("te", "IN")));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            langList.add(new language(R.drawable.ph, new Locale("fil", "PH")));
            langList.add(new language(R.drawable.in, new Locale("kn", "IN")));
        }

        langList.add(new language(R.drawable.rs, new Locale("sr", "RS")));
        langList.add(new language(R.drawable.sl, new Locale("sl", "SI")));

        // Defaults to the first entry, en-GB.
        this.selectedItem = 0;
    }

    /**
     * Traced: ("pt","BR") returns 4 at once. ("pt","AO") matches on language only, at 4 and then
     * 3, so it returns 3 (pt-PT). ("xx","YY") returns -1. Comparison is exact, so arguments must
     * use Locale's lower-case language and upper-case country.
     */
    public int checkLanguagePosition(String sLanguage, String sCountry){
        int iPos = -1;
        for(int i=langList.size()-1; i>=0 ; i--){
            if(langList.get(i).langListLocale.getLanguage().contentEquals(sLanguage)) {
                iPos = i;
                if (langList.get(i).langListLocale.getCountry().contentEquals(sCountry)) {
                    return i;
                }
            }
        }
        return iPos;
    }

    /**
     * Same scan as checkLanguagePosition, but it yields the flag drawable, or 0 when the language
     * is absent; ("en","US") gives the en-GB flag.
     */
    public int getLanguagePictureResId(String sLanguage, String sCountry){
        int resId = 0;
        for(int i=langList.size()-1; i>=0 ; i--){
            if(langList.get(i).langListLocale.getLanguage().contentEquals(sLanguage)) {
                resId = langList.get(i).langListItemImage;
                if (langList.get(i).langListLocale.getCountry().contentEquals(sCountry)) {
                    resId = langList.get(i).langListItemImage;
                    break;
                }
            }
        }
        return resId;
    }
}
