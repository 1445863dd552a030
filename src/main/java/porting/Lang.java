/*
 * Holds, for indices 0 to 9, the characters of each phone keypad key in Latin and Cyrillic lower
 * and upper case, with the digit last; index 10 repeats part of key 2's letters.
 */
package porting;

public final class Lang {

    public static final String latinLowerKeys[]
            = {"0#", " 1.,!?/#:;)(", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9", "abc"};
    public static final String latinUpperKeys[]
            = {"0#", " 1.,!?/#:;)(", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9", "ABC"};
    public static final String cyrillicLowerKeys[]
            = {"0#", " 1.,!?/#:;)(", "абвг2", "дежз3", "ийкл4", "мноп5", "рсту6", "фхцч7", "шщъы8", "ьэюя9", "абв"};
    public static final String cyrillicUpperKeys[]
            = {"0#", " 1.,!?/#:;)(", "АБВГ2", "ДЕЖЗ3", "ИЙКЛ4", "МНОП5", "РСТУ6", "ФХЦЧ7", "ШЩЪЫ8", "ЬЭЮЯ9", "АБВ"};
}// Lang
