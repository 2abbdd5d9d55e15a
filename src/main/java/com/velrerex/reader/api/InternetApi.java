/*
 * Sends JSON requests to the server over HTTP POST and turns the JSON replies into the app's bean
 * objects (books, banners, categories, reviews, users, orders, reading statistics). readJson posts
 * a request, returns the raw reply body and records any session cookie in globalSession. Callers
 * then hand that body to one of the parse methods. Most parse methods first pass the text to
 * AuthErrorCode, which turns every non-zero errorCode into an AppException, so a parser only
 * builds objects from a successful reply. A few parsers (upload review, upload schedule, register,
 * signed result, pay) read errorCode themselves and return it or throw a plain Exception.
 */
package com.velrerex.reader.api;

import android.text.TextUtils;
import android.util.Log;

import com.velrerex.reader.app.AppException;
import com.velrerex.reader.bean.Banner;
import com.velrerex.reader.bean.BannerList;
import com.velrerex.reader.bean.Book;
import com.velrerex.reader.bean.BookCategory;
import com.velrerex.reader.bean.BookList;
import com.velrerex.reader.bean.BookOrder;
import com.velrerex.reader.bean.BookReview;
import com.velrerex.reader.bean.BookReviewList;
import com.velrerex.reader.bean.BookState;
import com.velrerex.reader.bean.BookStateList;
import com.velrerex.reader.bean.CategoriesList;
import com.velrerex.reader.bean.Experience;
import com.velrerex.reader.bean.RecItemBean;
import com.velrerex.reader.bean.RecItemList;
import com.velrerex.reader.bean.User;
import com.velrerex.reader.bean.VersionInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通信类
 */
public class InternetApi {

    /**
     * Log tag shared by readJson's neighbours for debug and error output.
     */
    private static final String TAG = "InternetApi";
    /**
     * Last JSESSIONID value seen in a successful readJson response; readJson only writes it and
     * keeps the previous value when a reply has no such cookie or is not HTTP 200. Callers still
     * pass the session they want to send as an argument.
     */
    public static String globalSession = null;
    /**
     * Connection timeout in milliseconds (20 × 1000 = 20000 ms); the socket read timeout below is
     * set separately.
     */
    private static final int REQUEST_TIMEOUT = 20 * 1000;//设置连接超时20秒钟

    /**
     * 读取从服务器返回的json数据
     *
     * @param strPath
     * @return
     * @throws Exception
     */
    public static String readJson(String strPath,
                                  JSONObject jsonObject, String sessionId) throws Exception {

        // Stays empty unless the server answers HTTP 200, so a failed request returns "" and
        // AuthErrorCode rejects it with its empty-data exception.
        String resultStr = "";
        //HttpClient对象
        HttpParams params = new BasicHttpParams();
        // The connection must be opened within 20 s, while reading the reply may take up to 100000
        // ms (100 s) of socket inactivity.
        HttpConnectionParams.setConnectionTimeout(params, REQUEST_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, 100000);
        // A new client is built for every call and shut down at the end, so no connections or
        // cookies carry over between requests except through globalSession.
        HttpClient client = new DefaultHttpClient(params);

        // Every request is a POST to the full URL given by the caller; the JSON object travels as
        // the body.
        HttpPost httpRequest = new HttpPost(strPath);

        /**
         * 携带会话Cookie
         */
        if (!TextUtils.isEmpty(sessionId)) {
            // The session is sent only as a hand-built Cookie header, so a null or empty sessionId
            // sends the request without any session.
            httpRequest.setHeader("Cookie", "JSESSIONID=" + sessionId);
        }

        // The body is encoded as UTF-8 so that non-ASCII text in the JSON reaches the server
        // intact.
        StringEntity entity = new StringEntity(jsonObject.toString(), HTTP.UTF_8);
        // The entity is attached before execute; it is the only request payload.
        httpRequest.setEntity(entity);

        //取得HttpResponse
        HttpResponse response = client.execute(httpRequest);

        // Only a 200 status is read; any other status skips both the body and the cookie capture.
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            //获取返回数据
            resultStr = EntityUtils.toString(response.getEntity());
            // The cast relies on the client being the DefaultHttpClient built above, whose cookie
            // store holds cookies the server set during this request.
            CookieStore mCookieStore = ((AbstractHttpClient) client).getCookieStore();
            // Walks the cookies in store order and takes the first one named JSESSIONID.
            List<Cookie> cookies = mCookieStore.getCookies();
            // An empty cookie list leaves globalSession unchanged.
            for (int i = 0; i < cookies.size(); i++) {
                // The name comparison is exact and case-sensitive.
                if ("JSESSIONID".equals(cookies.get(i).getName())) {
                    // Stored globally so later requests can reuse the session the server just
                    // issued.
                    globalSession = cookies.get(i).getValue();
                    // Stops at the first match so a later duplicate name cannot overwrite it.
                    break;
                }
            }
        }
        // 中断请求
        if (!httpRequest.isAborted()) {
            // Aborting releases the request's connection before the manager is shut down.
            httpRequest.abort();
        }
        // Closes the client's connections; the response body was already copied into resultStr.
        client.getConnectionManager().shutdown();
        // Returns the raw JSON text, or "" when the status was not 200.
        return resultStr;
    }

    /**
     * 解析首页推荐json数据
     *
     * @param str
     * @return
     */
    public static RecItemList parseRecJson(String str) throws Exception {
        //一些判断条件
        AuthErrorCode(str);

        //返回的类
        ArrayList<RecItemBean> recItemBeans = new ArrayList<RecItemBean>();
        // The list is attached before it is filled, so the returned object sees every bean added
        // in the loop.
        RecItemList recItemList = new RecItemList();
        // Beans are added in the order of the "content" array.
        recItemList.recItemBeans = recItemBeans;
        //首先通过数据生成json
        JSONObject retObject = new JSONObject(str);
        // "content" is required; its absence throws a JSONException out of this method.
        JSONArray retArray = retObject.getJSONArray("content");
        // An empty array yields a RecItemList with an empty bean list.
        int size = retArray.length();
        // Each entry becomes one RecItemBean carrying its type and name.
        for (int i = 0; i < size; i++) {
            // The cast assumes each array element is a JSON object.
            JSONObject o = (JSONObject) retArray.get(i);
            // The type decides which list is read: 2 fills books, 1 fills subjects, and any other
            // value keeps only type and name.
            int type = o.getInt("type");
            // A new bean per entry, so its book or subject list belongs to that entry alone.
            RecItemBean bean = new RecItemBean();
            // "name" is required for every entry type.
            String name = o.getString("name");
            // Type and name are set before the branch so beans of unknown type still carry them.
            bean.type = type;
            bean.name = name;
            // Only book rows have an "id" here; subject rows are read without one.
            if (type == 2) {//书籍
                // The row id is read as an int.
                bean.id = o.getInt("id");
                // A book row must carry a "list" array; each element becomes one Book.
                JSONArray booksArray = o.getJSONArray("list");
                // The list length bounds the inner loop; an empty list gives an empty books list.
                int length = booksArray.length();
                // A new list per row keeps rows from sharing books.
                ArrayList<Book> books = new ArrayList<Book>();
                // Books are kept in server order.
                for (int j = 0; j < length; j++) {
                    // Each list element is cast to a JSON object.
                    JSONObject bookObject = (JSONObject) booksArray.get(j);
                    // One Book per element.
                    Book book = new Book();
                    // bookId is read as a long here and is required, unlike the other book parsers
                    // where it is optional.
                    book.setBookId(bookObject.getLong("bookId"));
                    // The following fields are optional; a missing key leaves the Book's default
                    // value.
                    if (bookObject.has("title")) {
                        // Title is read as text.
                        String title = bookObject.getString("title");
                        // Stored on the Book.
                        book.setTitle(title);
                    }
                    // Optional English title.
                    if (bookObject.has("englishTitle")) {
                        String englishTitle = bookObject.getString("englishTitle");
                        book.setEnglishTitle(englishTitle);
                    }
                    // Optional author.
                    if (bookObject.has("author")) {
                        String author = bookObject.getString("author");
                        book.setAuthor(author);
                    }
                    // Optional translator.
                    if (bookObject.has("translator")) {
                        String translator = bookObject.getString("translator");
                        book.setTranslator(translator);
                    }
                    // Optional abstract.
                    if (bookObject.has("bookAbstract")) {
                        String bookAbstract = bookObject.getString("bookAbstract");
                        book.setBookAbstract(bookAbstract);
                    }
                    // Optional English abstract.
                    if (bookObject.has("englishAbstract")) {
                        String englishAbstract = bookObject.getString("englishAbstract");
                        book.setEnglishAbstract(englishAbstract);
                    }
                    // Prices stay strings exactly as the server sent them.
                    if (bookObject.has("priceRMB")) {
                        String priceRMB = bookObject.getString("priceRMB");
                        book.setPriceRMB(priceRMB);
                    }
                    // Optional US dollar price, also kept as text.
                    if (bookObject.has("priceUSD")) {
                        String priceUSD = bookObject.getString("priceUSD");
                        book.setPriceUSD(priceUSD);
                    }
                    // Thumbnail URLs pass through convertUrlEncode so "+" in the file name becomes
                    // "%20".
                    if (bookObject.has("bookThumbnailURL")) {
                        book.setBookThumbnailUrl(convertUrlEncode(bookObject.getString("bookThumbnailURL")));
                    }
                    // Optional publisher.
                    if (bookObject.has("publisher")) {
                        String publisher = bookObject.getString("publisher");
                        book.setPublisher(publisher);
                    }
                    // Optional readableVersion string.
                    if (bookObject.has("readableVersion")) {
                        String readableVersion = bookObject.getString("readableVersion");
                        book.setReadableVersion(readableVersion);
                    }
                    // The book's own "type" is required, separate from the row type.
                    book.type = bookObject.getInt("type");
                    // Appended in server order.
                    books.add(book);
                }
                // Only type-2 beans get a books list; for other types it is left as the bean's
                // default.
                bean.books = books;
            } else if (type == 1) {//主题
                // Subject banners for a type-1 row.
                ArrayList<Banner> banners = new ArrayList<Banner>();
                // "list" is required for type-1 rows too.
                JSONArray bannersArray = o.getJSONArray("list");
                // An empty list gives an empty subjects list.
                int length = bannersArray.length();
                // Banners are kept in server order.
                for (int j = 0; j < length; j++) {
                    // Each element is cast to a JSON object.
                    JSONObject bannerObject = (JSONObject) bannersArray.get(j);
                    // One Banner per element.
                    Banner banner = new Banner();
                    // id, name and url are all required; a missing one throws.
                    banner.setId(bannerObject.getLong("id"));
                    // The subject's "name" goes into the banner title.
                    banner.setTitle(bannerObject.getString("name"));
                    // The url is stored as sent, without convertUrlEncode, unlike parseBannerJson.
                    banner.setBannerPath(bannerObject.getString("url"));
                    // Appended in server order.
                    banners.add(banner);
                }
                // Only type-1 beans get a subjects list.
                bean.subjects = banners;
            }
            // Every entry is added, whatever its type.
            recItemBeans.add(bean);
        }
        // Returns the list that was attached before the loop.
        return recItemList;
    }

    /**
     * 解析分类下的书籍
     *
     * @param str
     * @return
     */
    public static BookList parseBookJson(String str) throws Exception {

        //一些条件判断
        AuthErrorCode(str);

        // Total comes from the server and can exceed the number of books in this reply.
        BookList bookList = new BookList();
        // Attached to bookList before it is filled.
        List<Book> books = new ArrayList<Book>();
        // A second parse of the same text; AuthErrorCode parsed it once already.
        JSONObject jsonObject = new JSONObject(str);
        //将得到的数据写入到相应的数据结构中
        long total = jsonObject.getLong("total");
        // The list is attached before the loop, so the returned object sees every added book.
        bookList.setBooks(books);
        // Total is stored as given by the server, not counted from bookList.
        bookList.setTotal(total);
        // "bookList" is required; an empty array gives zero books but still keeps total.
        JSONArray jsonArray = jsonObject.getJSONArray("bookList");
        // Every field below is optional; a missing key leaves the Book default.
        for (int i = 0; i < jsonArray.length(); i++) {
            // Each element is cast to a JSON object.
            JSONObject o = (JSONObject) jsonArray.get(i);
            // One Book per element.
            Book book = new Book();
            // bookId is read as an int here, whereas parseRecJson reads it as a long.
            if (o.has("bookId")) {
                int id = o.getInt("bookId");
                book.setBookId(id);
            }

            // Optional title.
            if (o.has("title")) {
                String title = o.getString("title");
                book.setTitle(title);
            }

            // Optional English title.
            if (o.has("englishTitle")) {
                String englishTitle = o.getString("englishTitle");
                book.setEnglishTitle(englishTitle);
            }

            // Optional translator.
            if (o.has("translator")) {
                String translator = o.getString("translator");
                book.setTranslator(translator);
            }

            // Optional author.
            if (o.has("author")) {
                String author = o.getString("author");
                book.setAuthor(author);
            }

            // Optional abstract.
            if (o.has("bookAbstract")) {
                String bookAbstract = o.getString("bookAbstract");
                book.setBookAbstract(bookAbstract);
            }

            // Optional English abstract.
            if (o.has("englishAbstract")) {
                String englishAbstract = o.getString("englishAbstract");
                book.setEnglishAbstract(englishAbstract);
            }
            // Prices are kept as strings.
            if (o.has("priceRMB")) {
                String priceRMB = o.getString("priceRMB");
                book.setPriceRMB(priceRMB);
            }

            // Optional US dollar price.
            if (o.has("priceUSD")) {
                String priceUSD = o.getString("priceUSD");
                book.setPriceUSD(priceUSD);
            }

            // Thumbnail file names get "+" replaced by "%20".
            if (o.has("bookThumbnailURL")) {
                book.setBookThumbnailUrl(convertUrlEncode(o.getString("bookThumbnailURL")));
            }
            // Optional publisher.
            if (o.has("publisher")) {
                String publisher = o.getString("publisher");
                book.setPublisher(publisher);
            }

            // Optional readableVersion string.
            if (o.has("readableVersion")) {
                String readableVersion = o.getString("readableVersion");
                book.setReadableVersion(readableVersion);
            }
            // Discount fields appear in list and detail parsers but not in parseRecJson.
            if (o.has("discountType")) {
                int discountType = o.getInt("discountType");
                book.setDiscountType(discountType);
            }
            // Discount prices are kept as text.
            if (o.has("discountPriceRMB")) {
                String discountPriceRMB = o.getString("discountPriceRMB");
                book.setDiscountPriceRMB(discountPriceRMB);
            }
            // Optional discounted US dollar price.
            if (o.has("discountPriceUSD")) {
                String discountPriceUSD = o.getString("discountPriceUSD");
                book.setDiscountPriceUSD(discountPriceUSD);
            }

            // Kept in server order.
            books.add(book);
        }
        // Returns the object whose list was attached before the loop.
        return bookList;
    }

    /**
     * 解析专题下的书籍
     *
     * @param str
     * @return
     */
    public static BookList parseSubjectBook(String str) throws Exception {

        //一些条件判断
        AuthErrorCode(str);

        // Same book mapping as parseBookJson, but the array key is "books".
        BookList bookList = new BookList();
        // Filled in the loop and attached afterwards.
        List<Book> books = new ArrayList<Book>();
        // A second parse of the same text after AuthErrorCode.
        JSONObject jsonObject = new JSONObject(str);
        //将得到的数据写入到相应的数据结构中
        JSONArray jsonArray = jsonObject.getJSONArray("books");
        // An empty "books" array yields an empty list; a missing key throws.
        for (int i = 0; i < jsonArray.length(); i++) {
            // Each element is cast to a JSON object.
            JSONObject o = (JSONObject) jsonArray.get(i);
            // One Book per element.
            Book book = new Book();
            // 此处为了防止json字段的缺失,加入了has的判断
            if (o.has("bookId")) {
                // bookId is read as an int.
                int id = o.getInt("bookId");
                book.setBookId(id);
            }

            // Optional title.
            if (o.has("title")) {
                String title = o.getString("title");
                book.setTitle(title);
            }

            // Optional English title.
            if (o.has("englishTitle")) {
                String englishTitle = o.getString("englishTitle");
                book.setEnglishTitle(englishTitle);
            }

            // Optional translator.
            if (o.has("translator")) {
                String translator = o.getString("translator");
                book.setTranslator(translator);
            }

            // Optional author.
            if (o.has("author")) {
                String author = o.getString("author");
                book.setAuthor(author);
            }

            // Optional abstract.
            if (o.has("bookAbstract")) {
                String bookAbstract = o.getString("bookAbstract");
                book.setBookAbstract(bookAbstract);
            }

            // Optional English abstract.
            if (o.has("englishAbstract")) {
                String englishAbstract = o.getString("englishAbstract");
                book.setEnglishAbstract(englishAbstract);
            }

            // Prices are kept as strings.
            if (o.has("priceRMB")) {
                String priceRMB = o.getString("priceRMB");
                book.setPriceRMB(priceRMB);
            }

            // Optional US dollar price.
            if (o.has("priceUSD")) {
                String priceUSD = o.getString("priceUSD");
                book.setPriceUSD(priceUSD);
            }
            // Thumbnail file names get "+" replaced by "%20".
            if (o.has("bookThumbnailURL")) {
                book.setBookThumbnailUrl(convertUrlEncode(o.getString("bookThumbnailURL")));
            }
            // Optional publisher.
            if (o.has("publisher")) {
                String publisher = o.getString("publisher");
                book.setPublisher(publisher);
            }

            // Optional readableVersion string.
            if (o.has("readableVersion")) {
                String readableVersion = o.getString("readableVersion");
                book.setReadableVersion(readableVersion);
            }
            // Optional discount type.
            if (o.has("discountType")) {
                int discountType = o.getInt("discountType");
                book.setDiscountType(discountType);
            }
            // Discount prices are kept as text.
            if (o.has("discountPriceRMB")) {
                String discountPriceRMB = o.getString("discountPriceRMB");
                book.setDiscountPriceRMB(discountPriceRMB);
            }
            // Optional discounted US dollar price.
            if (o.has("discountPriceUSD")) {
                String discountPriceUSD = o.getString("discountPriceUSD");
                book.setDiscountPriceUSD(discountPriceUSD);
            }
            // Kept in server order.
            books.add(book);
        }
        // Books are attached only after the loop finishes.
        bookList.setBooks(books);
        // "total" is read last, so a reply without it throws after every book was parsed, and
        // nothing is returned.
        bookList.setTotal(jsonObject.getLong("total"));
        return bookList;
    }


    /**
     * 解析分类信息
     *
     * @param str
     * @return
     */
    public static CategoriesList parseCategoryJson(String str) throws Exception {

        //条件判断
        AuthErrorCode(str);

        // Two colour values applied to alternating top-level groups: the first, third, ... group
        // gets colors[0], the second, fourth, ... gets colors[1].
        int[] colors = new int[]{1, 0};
        // Flat list mixing group headers, child categories and filler cells.
        List<BookCategory> categories = new ArrayList<BookCategory>();
        //先生成从服务器中获得的字符串，给返回的类赋值
        JSONObject jsonObject = new JSONObject(str);
        //返回的类
        CategoriesList categoriesList = new CategoriesList();
        // Attached before filling, so the returned object sees every entry added below.
        categoriesList.categories = categories;
        //获取json中的数据给类赋值
        JSONArray jsonArray = jsonObject.getJSONArray("catalogTree");
        // false means the current group uses colors[0]; it flips after each group.
        boolean isColor = false;
        // Length is captured once before looping.
        for (int i = 0, length = jsonArray.length(); i < length; i++) {
            // Each element is cast to a JSON object.
            JSONObject o = (JSONObject) jsonArray.get(i);
            // The group id and name are copied onto the header and onto every child.
            int id = o.getInt("id");
            String tagName = o.getString("name");
            // "subcatalogs" is required, even when empty.
            JSONArray oArray = o.getJSONArray("subcatalogs");
            // One header object per group.
            BookCategory label = new BookCategory();
            // Marks the entry as a group header.
            label.setTop(true);
            // The group name becomes the header's tag.
            label.setTag(tagName);
            // The group id becomes the header's tag id.
            label.setTagId(id);
            // Picks the colour for this group.
            if (!isColor) {
                // First, third, ... groups use colors[0].
                label.setColor(colors[0]);
            } else {
                // Second, fourth, ... groups use colors[1].
                label.setColor(colors[1]);
            }
            // The same header object is appended twice, so each group starts with two slots.
            categories.add(label);
            // Second slot for the same header object.
            categories.add(label);
            // Children follow the header in server order.
            for (int j = 0; j < oArray.length(); j++) {
                // Each child is cast to a JSON object.
                JSONObject o1 = (JSONObject) oArray.get(j);
                // One entry per child.
                BookCategory data = new BookCategory();
                // Child id and name are required.
                data.setId(o1.getInt("id"));
                // The child's own name.
                data.setName(o1.getString("name"));
                // Children are not headers.
                data.setTop(false);
                // Children carry their group's name and id so a click can tell which group they
                // belong to.
                data.setTag(tagName);
                // The group id, as on the header.
                data.setTagId(id);
                // Only real children are clickable; the header's clickable value is left as set by
                // BookCategory.
                data.setClickable(true);
                // Children share their group's colour.
                if (!isColor) {
                    // Same colour as the group header.
                    data.setColor(colors[0]);
                } else {
                    // Same colour as the group header.
                    data.setColor(colors[1]);
                }
                // Appended right after the header slots.
                categories.add(data);
            }
            // Pads an odd child count with one blank, unclickable entry so each group's slot count
            // is even: with 3 children, 2 header slots + 3 + 1 filler = 6.
            if (oArray.length() % 2 != 0) {
                // The filler entry.
                BookCategory data = new BookCategory();
                // The filler uses -1 as id and tag id, and a single space as name, with no colour
                // set.
                data.setId(-1);
                // A single space shows an empty cell.
                data.setName(" ");
                // Not a header.
                data.setTop(false);
                // Empty tag, so it belongs to no group.
                data.setTag("");
                // -1 tag id as well.
                data.setTagId(-1);
                // The filler cannot be clicked.
                data.setClickable(false);
                // Appended after the children.
                categories.add(data);
            }
            // Alternates the colour for the next group.
            if (!isColor) {
                // The next group uses colors[1].
                isColor = true;
            } else {
                // The next group uses colors[0].
                isColor = false;
            }
        }
        // Returns the object whose list was attached before the loop.
        return categoriesList;
    }

    /**
     * 解析推荐页Banner
     *
     * @param str
     * @return
     */
    public static BannerList parseBannerJson(String str) throws Exception {

        //一些判断条件
        AuthErrorCode(str);

        // Unlike the book parsers, total here is the count of banners in this reply.
        BannerList bannerList = new BannerList();
        // Filled in the loop and attached after it.
        ArrayList<Banner> bannerArrayList = new ArrayList<Banner>();
        // A second parse of the same text after AuthErrorCode.
        JSONObject jsonObject = new JSONObject(str);
        // "bannerList" is required.
        JSONArray jsonArray = jsonObject.getJSONArray("bannerList");

        // Counted locally, since the reply's own total, if any, is not read.
        long total = jsonArray.length();

        // Set before the loop from the array length.
        bannerList.setTotal(total);

        // All five fields per banner are required; a missing one aborts the whole parse.
        for (int i = 0; i < jsonArray.length(); i++) {
            // Each element is cast to a JSON object.
            JSONObject o = (JSONObject) jsonArray.get(i);
            // "bannerId" is read as an int.
            int id = o.getInt("bannerId");
            // Banner title as text.
            String title = o.getString("title");
            // The image URL is passed through convertUrlEncode below.
            String bannerPath = o.getString("bannerUrl");
            // targetType and targetSource are copied as given; what they select is decided by the
            // caller.
            int targetType = o.getInt("targetType");
            // The target source goes into pagePath.
            String pagePath = o.getString("targetSource");
            // One Banner per element.
            Banner bannerItem = new Banner();
            // Stored id.
            bannerItem.setId(id);
            // Stored title.
            bannerItem.setTitle(title);
            // "+" in the image file name becomes "%20".
            bannerItem.setBannerPath(convertUrlEncode(bannerPath));
            // Stored target type.
            bannerItem.setTargetType(targetType);
            // Stored page path.
            bannerItem.setPagePath(pagePath);
            // Kept in server order.
            bannerArrayList.add(bannerItem);
        }
        // The list is attached once all banners are read.
        bannerList.setList(bannerArrayList);
        // Returns the banner list with its count.
        return bannerList;
    }


    /**
     * 解析登录返回数据
     *
     * @param str
     * @return
     */

    public static User login(String str) throws Exception {

        //一些条件判断
        AuthErrorCode(str);

        // Built only after AuthErrorCode confirms errorCode 0.
        User user = new User();

        // A second parse of the same text after AuthErrorCode.
        JSONObject jsonObject = new JSONObject(str);

        // The account fields sit in a nested "account" object; the session id sits at the top
        // level.
        JSONObject accountObject = jsonObject.getJSONObject("account");


        // All five fields are required; any missing one throws and no User is returned.
        user.sessionId = jsonObject.getString("sessionId");
        // Account id read as a long.
        user.accountId = accountObject.getLong("accountId");
        // Account name as text.
        user.accountName = accountObject.getString("accountName");
        // Photo as text.
        user.photo = accountObject.getString("photo");
        // Gender read as an int.
        user.gender = accountObject.getInt("gender");

        // email and pwd are not set by this parser.
        return user;
    }

    /**
     * 收藏页的图书
     *
     * @param str
     * @return
     */
    public static BookStateList parseFavoriteJson(String str) throws Exception {

        //一些判断条件
        AuthErrorCode(str);

        // Returned even when the list is not filled.
        BookStateList bookStateList = new BookStateList();
        // Filled in the loop and attached after it.
        List<BookState> bookStates = new ArrayList<BookState>();
        // A second parse of the same text after AuthErrorCode.
        JSONObject jsonObject = new JSONObject(str);
        // "bookStateList" and "total" are read before errorCode is checked, so both must be
        // present.
        JSONArray jsonArray = jsonObject.getJSONArray("bookStateList");
        // Total as sent by the server.
        long total = jsonObject.getLong("total");
        // Copied onto the result so callers can inspect it.
        int errorCode = jsonObject.getInt("errorCode");
        // Stored before the branch, so both return paths carry it.
        bookStateList.setErrorCode(errorCode);
        // The list and total are filled only for errorCode 0; otherwise an object with only
        // errorCode set is returned.
        if (errorCode == 0) {
            // Length is captured once before looping.
            for (int i = 0, length = jsonArray.length(); i < length; i++) {

                // Each state entry wraps a nested "book" object, which is required.
                JSONObject bookStateObject = (JSONObject) jsonArray.get(i);
                // The nested book object.
                JSONObject o = bookStateObject.getJSONObject("book");
                // One BookState per entry.
                BookState bsState = new BookState();

                // readSchedule and isBuy are required; the fields below fall back to "", 0, 0 and
                // null.
                String readSchedule = bookStateObject.getString("readSchedule");
                // isBuy is required.
                boolean isBuy = bookStateObject.getBoolean("isBuy");
                // Defaults used when the optional keys are absent.
                String appSupport = "";
                // Chapter number default.
                int chapterNo = 0;
                // Paragraph number default.
                int paragraphNo = 0;
                // Timestamp default.
                String timestamp = null;
                // Optional appSupport.
                if (bookStateObject.has("appSupport")) {
                    // Read as text.
                    appSupport = bookStateObject.getString("appSupport");
                } if(bookStateObject.has("chapterNo")) {
                    // Read as an int.
                    chapterNo = bookStateObject.getInt("chapterNo");
                }
                // Optional paragraph number.
                if(bookStateObject.has("paragraphNo")){
                    // Read as an int.
                    paragraphNo = bookStateObject.getInt("paragraphNo");
                }
                // Optional timestamp.
                if(bookStateObject.has("timestamp")){
                    // Read as text.
                    timestamp = bookStateObject.getString("timestamp");
                }
                // All state fields are set, using the defaults where a key was missing.
                bsState.setReadSchedule(readSchedule);
                // appSupport, or "".
                bsState.setAppSupport(appSupport);
                // Chapter number, or 0.
                bsState.setChapterNo(chapterNo);
                // Paragraph number, or 0.
                bsState.setParagraphNo(paragraphNo);
                // Timestamp, or null.
                bsState.setTimestamp(timestamp);
                // Purchase flag.
                bsState.setBuy(isBuy);

                // The book mapping matches parseBookJson, including the discount fields.
                Book book = new Book();
                // bookId is read as an int.
                if (o.has("bookId")) {
                    int id = o.getInt("bookId");
                    book.setBookId(id);
                }

                // Optional title.
                if (o.has("title")) {
                    String title = o.getString("title");
                    book.setTitle(title);
                }


                // Optional English title.
                if (o.has("englishTitle")) {
                    String englishTitle = o.getString("englishTitle");
                    book.setEnglishTitle(englishTitle);
                }


                // Optional translator.
                if (o.has("translator")) {
                    String translator = o.getString("translator");
                    book.setTranslator(translator);
                }

                // Optional author.
                if (o.has("author")) {
                    String author = o.getString("author");
                    book.setAuthor(author);
                }

                // Optional abstract.
                if (o.has("bookAbstract")) {
                    String bookAbstract = o.getString("bookAbstract");
                    book.setBookAbstract(bookAbstract);
                }

                // Optional English abstract.
                if (o.has("englishAbstract")) {
                    String englishAbstract = o.getString("englishAbstract");
                    book.setEnglishAbstract(englishAbstract);
                }

                // Prices are kept as strings.
                if (o.has("priceRMB")) {
                    String priceRMB = o.getString("priceRMB");
                    book.setPriceRMB(priceRMB);
                }


                // Optional US dollar price.
                if (o.has("priceUSD")) {
                    String priceUSD = o.getString("priceUSD");
                    book.setPriceUSD(priceUSD);
                }

                // Thumbnail file names get "+" replaced by "%20".
                if (o.has("bookThumbnailURL")) {
                    book.setBookThumbnailUrl(convertUrlEncode(o.getString("bookThumbnailURL")));
                }

                // Optional publisher.
                if (o.has("publisher")) {
                    String publisher = o.getString("publisher");
                    book.setPublisher(publisher);
                }

                // Optional readableVersion string.
                if (o.has("readableVersion")) {
                    String readableVersion = o.getString("readableVersion");
                    book.setReadableVersion(readableVersion);
                }

                // Optional discount type.
                if (o.has("discountType")) {
                    int discountType = o.getInt("discountType");
                    book.setDiscountType(discountType);
                }

                // Discount prices are kept as text.
                if (o.has("discountPriceRMB")) {
                    String discountPriceRMB = o.getString("discountPriceRMB");
                    book.setDiscountPriceRMB(discountPriceRMB);
                }

                // Optional discounted US dollar price.
                if (o.has("discountPriceUSD")) {
                    String discountPriceUSD = o.getString("discountPriceUSD");
                    book.setDiscountPriceUSD(discountPriceUSD);
                }


                // Each state owns its own Book.
                bsState.setBook(book);
                // Kept in server order.
                bookStates.add(bsState);
            }
            // total and list are set only on this branch.
            bookStateList.setTotal(total);
            // The list is attached after the loop.
            bookStateList.setList(bookStates);
            // Returns the filled result.
            return bookStateList;
        } else {
            // Returns the object with only errorCode set.
            return bookStateList;
        }
    }

    /**
     * 服务器端返回信息解析
     *
     * @param str
     * @return
     */
    public static String getEncryptKey(String str) throws Exception {

        //一些条件判断
        AuthErrorCode(str);

        // Logs only that a key arrived, never its value.
        Log.d(TAG, "EncryptKey received");
        // A second parse of the same text after AuthErrorCode.
        JSONObject jsonObject = new JSONObject(str);
        // The key name "Key" is capitalised and case-sensitive; a missing key throws.
        String Key = jsonObject.getString("Key");
        // Returned as the raw string.
        return Key;
    }

    /**
     * 解析服务器返回的一本图书的信息
     *
     * @param str
     * @return
     */
    public static Book parseOneBookJson(String str) throws Exception {

        //一些条件判断
        AuthErrorCode(str);

        // Unlike the list parsers, bookId and title are required here.
        Book book = new Book();
        // A second parse of the same text after AuthErrorCode.
        JSONObject jsonObject = new JSONObject(str);
        // The book sits under a top-level "book" object; the cast assumes it is one.
        JSONObject o = (JSONObject) jsonObject.get("book");

        // Read as an int, and required.
        int bookId = o.getInt("bookId");
        // Title is required.
        String title = o.getString("title");
        // Text fields are gathered into locals that stay null when absent and are set on the Book
        // at the end.
        String englishTitle = null;
        // Optional English title.
        if (o.has("englishTitle")) {
            englishTitle = o.getString("englishTitle");
        }
        // Translator defaults to null.
        String translator = null;
        // Optional translator.
        if (o.has("translator")) {
            translator = o.getString("translator");
        }
        // Author defaults to null.
        String author = null;
        // Optional author.
        if (o.has("author")) {
            author = o.getString("author");
        }
        // Abstract defaults to null.
        String bookAbstract = null;
        // Optional abstract.
        if (o.has("bookAbstract")) {
            bookAbstract = o.getString("bookAbstract");
        }

        // English abstract defaults to null.
        String englishAbstract = null;
        // Optional English abstract.
        if (o.has("englishAbstract")) {
            englishAbstract = o.getString("englishAbstract");
        }
        // Price, thumbnail, publisher and discount fields are set right away and only when
        // present.
        if (o.has("priceRMB")) {
            String priceRMB = o.getString("priceRMB");
            book.setPriceRMB(priceRMB);
        }

        // Optional US dollar price.
        if (o.has("priceUSD")) {
            String priceUSD = o.getString("priceUSD");
            book.setPriceUSD(priceUSD);
        }

        // Optional thumbnail URL.
        if (o.has("bookThumbnailURL")) {
            String bookThumbnailURL = o.getString("bookThumbnailURL");
            // "+" in the file name becomes "%20".
            book.setBookThumbnailUrl(convertUrlEncode(bookThumbnailURL));
        }
        // Optional publisher.
        if (o.has("publisher")) {
            String publisher = o.getString("publisher");
            book.setPublisher(publisher);
        }

        // Optional readableVersion string.
        if (o.has("readableVersion")) {
            String readableVersion = o.getString("readableVersion");
            book.setReadableVersion(readableVersion);
        }
        // Optional discount type.
        if (o.has("discountType")) {
            int discountType = o.getInt("discountType");
            book.setDiscountType(discountType);
        }
        // Optional discounted price.
        if (o.has("discountPriceRMB")) {
            String discountPriceRMB = o.getString("discountPriceRMB");
            book.setDiscountPriceRMB(discountPriceRMB);
        }
        // Optional discounted US dollar price.
        if (o.has("discountPriceUSD")) {
            String discountPriceUSD = o.getString("discountPriceUSD");
            book.setDiscountPriceUSD(discountPriceUSD);
        }
        // Only this parser reads "status".
        if (o.has("status")) {
            // Read as an int.
            int status = o.getInt("status");
            book.setStatus(status);
        }
        // These setters run unconditionally, so missing optional text fields are explicitly set to
        // null rather than left at the Book default.
        book.setBookId(bookId);
        // Required title.
        book.setTitle(title);
        // Null when the key was absent.
        book.setEnglishTitle(englishTitle);
        // Null when absent.
        book.setTranslator(translator);
        // Null when absent.
        book.setAuthor(author);
        // Null when absent.
        book.setBookAbstract(bookAbstract);
        // Null when absent.
        book.setEnglishAbstract(englishAbstract);

        // Returns the single parsed book.
        return book;
    }

    /**
     * 解析书评信息
     *
     * @param str
     * @return
     */

    public static BookReviewList parseReviewJson(String str) throws Exception {

        //一些条件判断
        AuthErrorCode(str);
        // Reviews for one page plus the server's total count.
        BookReviewList bookReviewList = new BookReviewList();
        // Filled in the loop and attached after it.
        List<BookReview> bookReviews = new ArrayList<BookReview>();

        // A second parse of the same text after AuthErrorCode.
        JSONObject jsonObject = new JSONObject(str);
        // "bookReviewList" is required.
        JSONArray jsonArray = jsonObject.getJSONArray("bookReviewList");
        // "total" is required.
        long total = jsonObject.getLong("total");
        // Every review field is required; one missing key aborts the whole list.
        for (int i = 0; i < jsonArray.length(); i++) {
            // One BookReview per element.
            BookReview bookReview = new BookReview();
            // Each element is cast to a JSON object.
            JSONObject o = (JSONObject) jsonArray.get(i);
            // Review id read as a long.
            bookReview.setBookReviewId(o.getLong("bookReviewId"));
            // Reviewer as text.
            bookReview.setReviewer(o.getString("reviewer"));
            // Only literal paragraph tags are removed, so "<p>Good</p>" becomes "Good"; other HTML
            // stays in the text.
            bookReview.setComment(o.getString("comment").replaceAll("<p>", "").replaceAll("</p>", ""));
            // Comment time as text.
            bookReview.setCommentTime(o.getString("commentTime"));
            // Review title.
            bookReview.setTitle(o.getString("title"));
            // The "photo" value is stored as the photo path, without convertUrlEncode.
            bookReview.setPhotoPath(o.getString("photo"));
            // Kept in server order.
            bookReviews.add(bookReview);
        }
        // The server's total, not the count of parsed reviews.
        bookReviewList.setTotal(total);
        // The list is attached after the loop.
        bookReviewList.setList(bookReviews);
        // Returns the review page.
        return bookReviewList;
    }

    /**
     * 解析评论上传返回结果
     *
     * @param str
     * @return
     */
    public static int parseUploadReviewJson(String str) {
        // -1 is returned when the reply cannot be parsed or has no errorCode; this parser skips
        // AuthErrorCode and never throws.
        int errorCode = -1;
        // Any exception below is caught and printed.
        try {
            // Parses the reply.
            JSONObject o = new JSONObject(str);
            // Overwrites -1 only when errorCode is present as an int.
            errorCode = o.getInt("errorCode");
        } catch (Exception e) {
            // The exception is printed only, and errorCode stays -1.
            e.printStackTrace();
        }
        //errorCode == 0 表示请求成功
        return errorCode;
    }

    /**
     * 解析上传进度返回结果
     */
    public static int parseUploadScheduleJson(String str) throws Exception {
        // A null reply returns 5 without parsing; an empty string is not caught here and fails in
        // the JSONObject constructor.
        if (str == null)
            return 5;
        // Logs the whole reply text.
        Log.d(TAG, "jsonStr==" + str);
        // Parses the reply without AuthErrorCode.
        JSONObject obj = new JSONObject(str);
        // errorCode is returned as is, so the caller decides what each value means.
        int errorCode = obj.getInt("errorCode");
        // Returned unchanged.
        return errorCode;
    }

    /**
     * 检查服务器版本
     */
    public static VersionInfo checkVersion() {
        // No request is made here; the returned VersionInfo holds only what its constructor sets.
        VersionInfo info = new VersionInfo();
        // Returned as built.
        return info;
    }

    /**
     * 用户注册--> 返回注册成功状态码
     *
     * @return
     */
    public static int userRegister(String str) throws Exception {
        // A null reply returns 1 without parsing; any other text must hold an int errorCode or the
        // parse throws.
        if (str == null)
            return 1;
        // Parses the reply without AuthErrorCode.
        JSONObject obj = new JSONObject(str);
        // The code is read and returned unchanged.
        int errorCode = obj.getInt("errorCode");
        // Returned unchanged.
        return errorCode;
    }

    /**
     * 解析第三方签名返回的json字符串
     *
     * @param str
     * @return
     * @throws Exception
     */
    public static String parseSignedJson(String str) throws Exception {
        // Checks the reply itself instead of using AuthErrorCode, so every failure here is a plain
        // Exception rather than an AppException.
        if (TextUtils.isEmpty(str)) {
            // Thrown for null or empty text.
            throw new Exception("json字符串不能为空");
        }
        // A missing errorCode throws a JSONException from getInt.
        JSONObject o = new JSONObject(str);
        // Any non-zero code is rejected.
        if (o.getInt("errorCode") != 0) {
            // Plain exception for a non-zero code.
            throw new Exception("通信异常");
        }
        // "signedResult" is required on success.
        return o.getString("signedResult");
    }

    /**
     * 解析支付json字符串
     *
     * @param str
     * @return
     * @throws Exception
     */
    public static BookOrder parsePayJson(String str) throws Exception {
        // Null or empty text is rejected before parsing.
        if (TextUtils.isEmpty(str)) {
            // Thrown for null or empty text.
            throw new Exception("json字符串不能为空");
        }
        // Parses the reply without AuthErrorCode.
        JSONObject o = new JSONObject(str);
        // Built only if both checks below pass.
        BookOrder order = new BookOrder();
        // A reply without errorCode keeps -1 and is rejected by the next check.
        int errorCode = -1;
        // Reads errorCode only when present.
        if (o.has("errorCode"))
            errorCode = o.getInt("errorCode");
        // Any non-zero code is rejected.
        if (errorCode != 0) {
            // Plain exception for a non-zero or missing code.
            throw new Exception("通信异常");
        }
        // Replaced by payOid below.
        String orderId = "";
        // A successful reply must also contain "payOid".
        if (!o.has("payOid"))
            throw new Exception("通信异常");
        // The order id is read as text.
        orderId = o.getString("payOid");
        // Always 0 at this point, since every other value threw above.
        order.errorCode = errorCode;
        // The order id from payOid.
        order.orderId = orderId;
        // Returned only on success.
        return order;
    }

    /**
     * 解析第三方账号返回的用户信息
     *
     * @param str
     * @return
     */
    public static User parseThirdAccount(String str) throws Exception {

        // Throws an AppException unless errorCode is 0.
        AuthErrorCode(str);
        // A second parse of the same text.
        JSONObject o = new JSONObject(str);
        // Unlike login, the fields are read from the top level, not from a nested "account"
        // object.
        User user = new User();
        // accountId, accountName and sessionId are required.
        user.accountId = o.getLong("accountId");
        // Account name as text.
        user.accountName = o.getString("accountName");
        // Session id as text.
        user.sessionId = o.getString("sessionId");
        // email and pwd are set to empty strings, and photo and gender are not set.
        user.email = "";
        // Empty password.
        user.pwd = "";
        // Returns the built user.
        return user;
    }

    /**
     * 判断返回的错误码是否正确，错误码不为0时抛出对应异常
     *
     * @param str json数据
     * @throws Exception
     */
    private static void AuthErrorCode(String str) throws Exception {
        // Null or empty text, including readJson's "" for a non-200 reply, is rejected before
        // parsing.
        if (TextUtils.isEmpty(str)) {
            // Thrown for null or empty text.
            throw new Exception("获取的json数据为空！！");
        }
        // Parses the text only to read errorCode; a missing code or invalid JSON throws a
        // JSONException instead of an AppException.
        int errorCode = new JSONObject(str).getInt("errorCode");

        // Only 0 returns normally; every other value throws, and values with no case of their own,
        // such as 7 or 8, get the same exception as -1.
        switch (errorCode) {
            // Communication failure.
            case -1:
                // Logged before throwing.
                Log.e(TAG, "通信失败");
                // Thrown for -1.
                throw AppException.connFailed(new Exception());
            // Success: the only path that returns.
            case 0:
                // Logged and returns.
                Log.d(TAG, "json获取成功");
                break;
            // Device authentication failed.
            case 1:
                // Logged before throwing.
                Log.e(TAG, "设备认证失败");
                // Thrown for 1.
                throw AppException.deviceAuthFailed(new Exception());
            // User login check failed.
            case 2:
                // Logged before throwing.
                Log.e(TAG, "用户登陆验证失败");
                // Thrown for 2.
                throw AppException.userAuthFailed(new Exception());
            // Session expired.
            case 3:
                // Logged before throwing.
                Log.e(TAG, "session已经过期");
                // Thrown for 3.
                throw AppException.sessionExpired(new Exception());
            // Request authentication failed.
            case 4:
                // Logged before throwing.
                Log.e(TAG, "请求认证失败");
                // Thrown for 4.
                throw AppException.requestFailed(new Exception());
            // Unknown server.
            case 5:
                // Logged before throwing.
                Log.e(TAG, "未知的服务器");
                // Thrown for 5.
                throw AppException.unknownServer(new Exception());
            // Wrong number of parameters.
            case 6:
                // Logged before throwing.
                Log.e(TAG, "参数个数错误");
                // Thrown for 6.
                throw AppException.paramError(new Exception());
            // Codes 9 and 16 throw without logging.
            case 9:
                // Thrown for 9.
                throw AppException.noID(new Exception());
            // Code 16 also throws without a log line.
            case 16:
                // Thrown for 16.
                throw AppException.noData(new Exception());
            // Any other code.
            default:
                // Same exception as for -1.
                throw AppException.connFailed(new Exception());
        }

    }

    /**
     * 将url文件名部分中的“+”替换为“%20”
     *
     * @param str
     * @return
     */
    public static String convertUrlEncode(String str) {
        // Only text after the last "/" is changed, so "+" in the host or directories is kept.
        int index = str.lastIndexOf("/");
        // The file name part after the last "/".
        String pPath = str.substring(index + 1, str.length());
        // With no "/" the index is -1, so pTag is "" and the whole string is treated as the file
        // name.
        String pTag = str.substring(0, index + 1);

        // The pattern escapes "+" because it is a regex quantifier; "a/b+c.png" becomes
        // "a/b%20c.png".
        pPath = pPath.replaceAll("\\+", "%20");

        // Joins the untouched prefix with the changed file name.
        return pTag + pPath;
    }


    /**
     * 解析阅读历程json数据
     *
     * @param str json数据
     * @throws Exception
     */
    public static Experience parseExperienceJson(String str) throws Exception {
        //一些条件判断
        AuthErrorCode(str);

        // A second parse of the same text after AuthErrorCode.
        JSONObject jsonObject = new JSONObject(str);

        // Every field is optional; missing keys leave the Experience defaults.
        Experience experience = new Experience();

        // Statistics are kept as strings, as sent.
        if (jsonObject.has("ranking")) {
            // Ranking as text.
            experience.setRanking(jsonObject.getString("ranking"));
        }

        // Optional reading quantity.
        if (jsonObject.has("readingQuantity")) {
            // Reading quantity as text.
            experience.setReadingQuantity(jsonObject.getString("readingQuantity"));
        }

        // Optional reading time, per the zh key.
        if (jsonObject.has("zhReadingTime")) {
            // Stored as text.
            experience.setZhReadingTime(jsonObject.getString("zhReadingTime"));
        }

        // Optional reading time, per the en key.
        if (jsonObject.has("enReadingTime")) {
            // Stored as text.
            experience.setEnReadingTime(jsonObject.getString("enReadingTime"));
        }

        // Optional total reading time.
        if (jsonObject.has("totalReadingTime")) {
            // Stored as text.
            experience.setTotalReadingTime(jsonObject.getString("totalReadingTime"));
        }

        // Optional use-days count.
        if (jsonObject.has("useDays")) {
            // Stored as text.
            experience.setUseDays(jsonObject.getString("useDays"));
        }
        // When present, the array must hold at least 24 entries, each a text form of an int; extra
        // entries are ignored.
        if (jsonObject.has("readingHabit")) {
            // The array is read only if the key exists.
            JSONArray readingHabit = jsonObject.getJSONArray("readingHabit");
            // Fixed size of 24, filled by index from 0 to 23.
            int[] mData = new int[24];
            // Reads indexes 0 to 23.
            for (int i = 0; i < 24; i++) {
                // Each entry is read as text and parsed, so a value that is not an int throws a
                // NumberFormatException and a short array throws a JSONException.
                mData[i] = Integer.parseInt(readingHabit.getString(i));
            }
            // Set only when the whole array was read.
            experience.setReadingHabit(mData);
        }
        // Returns the statistics object.
        return experience;
    }

    /**
     * 解析QQ AppID json数据
     *
     * @param str json数据
     * @return QQ第三方登陆的AppID
     * @throws Exception
     */
    public static String parseQqAppIDJson(String str) throws Exception {
        //一些条件判断
        AuthErrorCode(str);

        // Returned as "" when the reply has no "QqAppID" key.
        String appID = "";
        // A second parse of the same text after AuthErrorCode.
        JSONObject jsonObject = new JSONObject(str);

        // The key name is matched exactly, including case.
        if (jsonObject.has("QqAppID")) {
            // Read as text.
            appID = jsonObject.getString("QqAppID");
        }

        // Returns the id, or "" when the key was absent.
        return appID;
    }
}
