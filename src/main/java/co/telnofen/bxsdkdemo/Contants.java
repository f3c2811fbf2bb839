/*
 * Shared constants; url is MainActivity's default start page and one of the pages where back
 * closes it.
 */
package co.telnofen.bxsdkdemo;

public class Contants {
    public static final String ID="YOUR_APP_ID";
    public static final String url = "http://www.shop-a.example/mobile/index.php?r=site";
}
