/*
 * Wraps a social-insurance web site behind a single shared client: it fetches captcha images, logs
 * in, and posts queries for personal details, insurance statements and password changes, then
 * scrapes the returned HTML into maps or message strings with jsoup. All requests share one static
 * cookie store and HTTP context, so the session cookie set while fetching a captcha carries into
 * the later login and query calls. Each captcha method (getImageSafeCode, getRegistImageSafeCode,
 * getResetPassImageSafeCode) builds a fresh store and context and clears userCache, which starts a
 * new session; the action that follows (login, registration or reset) must run in that session.
 * The reset flow depends on a token scraped by getResetPassImageSafeCode and stored in userCache.
 * A separate pair of methods reads a properties file from the update host and compares dotted
 * version numbers with the installed package.
 */
package sms.bj.csibiz.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import sms.bj.csibiz.util.HttpUtils;
import sms.bj.csibiz.util.StringUtils;

public class CsibizService {
	/**
	 * Lazily created by getInstance; the constructor is private, so once set this is the only
	 * instance.
	 */
	private static CsibizService sscService = null;
	/**
	 * Session cookies shared by every request this class makes; replaced with an empty store each
	 * time a captcha is requested.
	 */
	private static CookieStore cookieStore = new BasicCookieStore();
    /**
     * HTTP context passed with every request alongside cookieStore; replaced together with it when
     * a captcha is requested.
     */
    private static HttpContext localContext = new BasicHttpContext();
    /**
     * Raw map used as a small cache: "headers" holds the page response headers from
     * getImageSafeCode and "token" the form token for reset; removeAllCache empties it.
     */
    private static HashMap userCache = new HashMap();
    /**
     * Base address for every site request; the "csibiz.site" system property overrides the
     * default, and it is read once when the class loads.
     */
    private static final String SITE = System.getProperty("csibiz.site", "http://www.bjld.gov.cn");
    /** Where the new version and its version number are served. */
    public static final String UPDATES = System.getProperty("csibiz.updates", "https://updates.example");

	/**
	 * Private so that instances come only from getInstance, which hasNewVersion relies on when it
	 * calls through sscService.
	 */
	private CsibizService() {
		
	}
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static CsibizService getInstance() {
		if (sscService == null) {
			sscService = new CsibizService();
		}
		return sscService;
	}
	
	/**
     * FUNC: 获取网站动态验证码.
     * 返回图片流
     */
	public InputStream getImageSafeCode() {
		InputStream is = null;
		//清除所有缓存数据。
		removeAllCache();
		try {
			// A new cookie store and context begin a new server session, dropping any earlier
			// login cookies.
			cookieStore = new BasicCookieStore();
			localContext = new BasicHttpContext(); 
			// Binds the new store to the context so the page fetch below records its cookies
			// there.
			localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
	        HttpClient httpclient = new DefaultHttpClient();
			// The page is requested first so the session cookies it sets are in cookieStore before
			// the captcha image is asked for.
			HttpGet httpget = new HttpGet(SITE + "/csibiz/indinfo/geren.jsp");
			
	        //设置超时
			httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20*1000);
	        httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20*1000);
			// Both the connect and read timeouts are 20 * 1000 = 20000 ms for this page fetch.
			HttpResponse hresponse = httpclient.execute(httpget,localContext);
			// This client is used only for the page fetch; the captcha request below goes through
			// HttpUtils with the same store and context.
			httpclient.getConnectionManager().shutdown();
			// Posting with the same cookieStore and localContext sends the cookies from the page
			// fetch along with the captcha request.
			HttpResponse response = HttpUtils.sendHttpPost(SITE + "/csibiz/indinfo/validationCodeServlet.do", cookieStore, localContext, null, "GBK");
			if (response != null && response.getEntity() != null) {
				// Page headers are kept only when the captcha response has a body.
				userCache.put("headers", hresponse.getAllHeaders());
				is = response.getEntity().getContent();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null when the captcha response or its entity is missing or any step threw; the caller
		// owns the returned stream.
		return is;
	}
	
	/**
     * FUNC: 登录.
     * 返回登录结果。
     */
	@SuppressWarnings("unchecked")
	public String Login(String j_username, String j_password, String safecode) {
		String loginDateString = null;
		// Form fields sent to the login check; the captcha must have been fetched first in this
		// same session.
		HashMap<String,String>params = new HashMap<String,String>();  
        params.put("j_username", j_username);//参与用户名输入
        params.put("j_password", j_password);//参与密码输入
        params.put("safecode", safecode);//参与安全码输入
        params.put("flag", "3");//固定参数
        params.put("type", "1");//固定参数
		try {
			// Reuses the session built by getImageSafeCode, so the safecode must match the image
			// that session served.
			HttpResponse response = HttpUtils.sendHttpPost(SITE + "/csibiz/indinfo/login_check", cookieStore, localContext, params, "GBK");
			if (response != null && response.getEntity() != null) {
				loginDateString = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns the raw response body decoded as UTF-8, or null when there was no body or the
		// request threw; judging the result is left to the caller.
		return loginDateString;
	}
	
	/**
     * FUNC: 获取登录用户详细信息.
     * 返回字符串
     */
	public String getPersonInfo() {
		String personInfo = null;
		try {
			// Needs a logged-in session in cookieStore; the raw HTML it returns is meant for
			// parsePersonInfo.
			HttpResponse response = HttpUtils.sendHttpPost(SITE + "/csibiz/indinfo/search/ind/indNewInfoSearchAction", cookieStore, localContext, null, "GBK");
			if (response != null && response.getEntity() != null) {
				personInfo = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return personInfo;
	}

    /**
     * FUNC: 解析当前登录用户详细信息.
     * 返回Map
     */
	public HashMap<String,String> parsePersonInfo(String personinfo) {
		HashMap<String,String> personInfoMap = new HashMap<String,String>();

		// Parsing never throws on missing cells here for the title, but the table section below
		// indexes fixed rows and cells.
		Document doc = Jsoup.parse(personinfo);
		Elements titleEle = doc.select("tr>td[height=25][colspan=10]");
		if (titleEle.first() != null) {
			String title = titleEle.first().html();
			// The title cell separates its four fields with a long run of &nbsp; entities; the
			// whole run is the separator.
			String[] titleItems = title.split("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
			// Any other part count skips the title fields, leaving dwmc, zzjgdm, djzbh and ssqx
			// absent from the map.
			if (titleItems != null && titleItems.length == 4) {
				// Each part reads "label：value" with a full-width colon; index 1 is the value, for
				// example "A：B" gives "B".
				personInfoMap.put("dwmc",titleItems[0].split("：")[1].trim());
				// This part still carries stray &nbsp; entities after the split, so they are
				// removed before taking the value.
				personInfoMap.put("zzjgdm",titleItems[1].replaceAll("&nbsp;", "").split("：")[1].trim());
				personInfoMap.put("djzbh",titleItems[2].split("：")[1].trim());
				personInfoMap.put("ssqx",titleItems[3].split("：")[1].trim());
			}
		}
		// The person table is the second match; the first table with the same attributes is not
		// used.
		Elements tableEle = doc.select("table[width=93%][border=0][align=center]");//人员信息表格
		if (tableEle.size() > 1 && tableEle.get(1) != null) {
			Elements trs = tableEle.get(1).select("tr");
			// Row 0, cell 1 lists insurance kinds across lines; &nbsp; is removed and each line
			// break with its indentation becomes a comma.
			personInfoMap.put("cjxz",trs.get(0).select("td").get(1).html().replaceAll("&nbsp;", "").replaceAll("<br />     ", ",").trim());//参加险种
			// Rows 1 to 21 hold label/value pairs, values at cell 1 and 3 (and 5 on some rows);
			// fewer rows or cells makes get throw IndexOutOfBoundsException.
			Elements tds2 = trs.get(1).select("td");
			String xm = tds2.get(1).html();//姓名
			String gmsfzh = tds2.get(3).html();//公民身份证号
			personInfoMap.put("xm",xm.trim());
			personInfoMap.put("gmsfzh",gmsfzh.trim());
			
			Elements tds3 = trs.get(2).select("td");
			String xb = tds3.get(1).html();//性别
			String csrq = tds3.get(3).html();//出生日期
			personInfoMap.put("xb",xb.trim());
			personInfoMap.put("csrq",csrq.trim());
			
			Elements tds4 = trs.get(3).select("td");
			String mz = tds4.get(1).html();//民族
			String hyzk = tds4.get(3).html();//婚姻状况
			personInfoMap.put("mz",mz.trim());
			personInfoMap.put("hyzk",hyzk.trim());
			
			Elements tds5 = trs.get(4).select("td");
			String whcd = tds5.get(1).html();//文化程度
			String hkxz = tds5.get(3).html();//户口性质
			personInfoMap.put("whcd",whcd.trim());
			personInfoMap.put("hkxz",hkxz.trim());
			
			Elements tds6 = trs.get(5).select("td");
			String hkszqx = tds6.get(1).html();//户口所在区县
			String cbsj = tds6.get(3).html();//参保时间
			personInfoMap.put("hkszqx",hkszqx.trim());
			personInfoMap.put("cbsj",cbsj.trim());
			
			Elements tds7 = trs.get(6).select("td");
			String hkszddz = tds7.get(1).html();//户口所在地址
			String hkszdyb = tds7.get(3).html();//户口所在地邮编
			personInfoMap.put("hkszddz",hkszddz.trim());
			personInfoMap.put("hkszdyb",hkszdyb.trim());
			
			Elements tds8 = trs.get(7).select("td");
			String jzddz = tds8.get(1).html();//居住地地址
			String jzdyb = tds8.get(3).html();//居住地邮编
			personInfoMap.put("jzddz",jzddz.trim());
			personInfoMap.put("jzdyb",jzdyb.trim());
			
			Elements tds9 = trs.get(8).select("td");
			String yjddz = tds9.get(1).html();//邮寄地址
			String yjdyb = tds9.get(3).html();//邮寄地址邮编
			personInfoMap.put("yjddz",yjddz.trim());
			personInfoMap.put("yjdyb",yjdyb.trim());
			
			Elements tds10 = trs.get(9).select("td");
			String cbrdh = tds10.get(1).html();//参保人电话
			String lxrxm = tds10.get(3).html();//联系人姓名
			// Row 9 carries three values, at cells 1, 3 and 5.
			String lxrdh = tds10.get(5).html();//联系人电话
			personInfoMap.put("cbrdh",cbrdh.trim());
			personInfoMap.put("lxrxm",lxrxm.trim());
			personInfoMap.put("lxrdh",lxrdh.trim());
			
			Elements tds11 = trs.get(10).select("td");
			String cjgzrq = tds11.get(1).html();//参加工作日期
			String grsf = tds11.get(3).html();//个人身份
			String sbyjsr = tds11.get(5).html();
			personInfoMap.put("cjgzrq",cjgzrq.trim());
			personInfoMap.put("grsf",grsf.trim());
			personInfoMap.put("sbyjsr",sbyjsr.trim());
			
			Elements tds12 = trs.get(11).select("td");
			String jfrylb = tds12.get(1).html();//缴费人员类别
			String ylcblb = tds12.get(3).html();//医疗参保类别
			personInfoMap.put("jfrylb",jfrylb.trim());
			personInfoMap.put("ylcblb",ylcblb.trim());
			
			Elements tds13 = trs.get(12).select("td");
			String ltxlb = tds13.get(1).html();//离退休类别
			String ltxrq = tds13.get(3).html();//离退休日期
			personInfoMap.put("ltxlb",ltxlb.trim());
			personInfoMap.put("ltxrq",ltxrq.trim());
			
			Elements tds14 = trs.get(13).select("td");
			String nzflb = tds14.get(1).html();
			String pzzdrq = tds14.get(3).html();
			personInfoMap.put("nzflb",nzflb.trim());
			personInfoMap.put("pzzdrq",pzzdrq.trim());
			
			Elements tds15 = trs.get(14).select("td");
			String nzgbjdwmc = tds15.get(1).html();
			String sfhtsb = tds15.get(3).html();
			personInfoMap.put("nzgbjdwmc",nzgbjdwmc.trim());
			personInfoMap.put("sfhtsb",sfhtsb.trim());
			
			Elements tds16 = trs.get(15).select("td");
			String tsbs = tds16.get(1).html();
			String cjzbh = tds16.get(3).html();
			String jz = tds16.get(5).html();
			personInfoMap.put("tsbs",tsbs.trim());
			personInfoMap.put("cjzbh",cjzbh.trim());
			personInfoMap.put("jz",jz.trim());
			
			Elements tds17 = trs.get(16).select("td");
			String bjgzjzzbm = tds17.get(1).html();
			String yxqjzr = tds17.get(3).html();
			personInfoMap.put("bjgzjzzbm",bjgzjzzbm.trim());
			personInfoMap.put("yxqjzr",yxqjzr.trim());
			
			Elements tds18 = trs.get(17).select("td");
			String wtdfjjyhmc = tds18.get(1).html();
			personInfoMap.put("wtdfjjyhmc",wtdfjjyhmc.trim());
			
			Elements tds19 = trs.get(18).select("td");
			String wtdfjjyhhh = tds19.get(1).html();
			String wtdfjjyhzh = tds19.get(3).html();
			personInfoMap.put("wtdfjjyhhh",wtdfjjyhhh.trim());
			personInfoMap.put("wtdfjjyhzh",wtdfjjyhzh.trim());
			
			Elements tds20 = trs.get(19).select("td");
			String ylbxstjfnx = tds20.get(1).html();
			String ddyljg1 = tds20.get(3).html();
			personInfoMap.put("ylbxstjfnx",ylbxstjfnx.trim());
			personInfoMap.put("ddyljg1",ddyljg1.trim());
			
			Elements tds21 = trs.get(20).select("td");
			String ddyljg2 = tds21.get(1).html();
			String ddyljg3 = tds21.get(3).html();
			personInfoMap.put("ddyljg2",ddyljg2.trim());
			personInfoMap.put("ddyljg3",ddyljg3.trim());
			
			Elements tds22 = trs.get(21).select("td");
			String ddyljg4 = tds22.get(1).html();
			String ddyljg5 = tds22.get(3).html();
			personInfoMap.put("ddyljg4",ddyljg4.trim());
			personInfoMap.put("ddyljg5",ddyljg5.trim());
		}

		// Returns an empty map when neither the title cell nor the second table is found.
		return personInfoMap;
	}

	/**
     * FUNC: 获取四险对账单.
     * 返回字符串
     */
	public String getFourInsurPayment(String xz,String nd) {
		try {
			String url = "";
			// The code picks one of four search endpoints; "01", "02", "04" and "05" each map to
			// their own action path.
			if (xz.equals("01")) {
				url = SITE + "/csibiz/indinfo/search/ind/indPaySearchAction!oldage";
			} else if (xz.equals("02")) {
				url = SITE + "/csibiz/indinfo/search/ind/indPaySearchAction!unemployment";
			} else if (xz.equals("04")) {
				url = SITE + "/csibiz/indinfo/search/ind/indPaySearchAction!injuries";
			} else if (xz.equals("05")) {
				url = SITE + "/csibiz/indinfo/search/ind/indPaySearchAction!maternity";
			}
			HashMap<String,String>params = new HashMap<String,String>();  
			params.put("searchYear", nd);
			// Current time in milliseconds is sent as an extra form field so each request differs.
			params.put("time", new Date().getTime()+"");
			HttpResponse response = HttpUtils.sendHttpPost(url, cookieStore, localContext, params, "GBK");
			if (response != null && response.getEntity() != null) {
				return EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null when there was no body or any step threw.
		return null;
	}
	
	/**
     * FUNC: 解析四险对账单.
     * 返回Map
     */
	public HashMap<String,Serializable> parseFourInsurPayment(String paymentString,String xz) {
		HashMap<String,Serializable> fourInsurPayment = null;
		// Only "01" uses the layout with four header rows; every other code uses
		// parseFourInsurPayment02.
		if (xz.equals("01")) {
			//养老保险对账单
			fourInsurPayment = parseFourInsurPayment01(paymentString);
		} else {
			//失业，工伤，生育保险对账单
			fourInsurPayment = parseFourInsurPayment02(paymentString);
		}
		return fourInsurPayment;
	}
	
	/**
     * FUNC: 解析养老保险对账单.
     * 返回Map
     */
	public HashMap<String,Serializable> parseFourInsurPayment01(String paymentString) {
		HashMap<String,Serializable> fourInsurPayment = new HashMap<String,Serializable>();

		Document doc = Jsoup.parse(paymentString);
		// The first grey-background table holds the statement; with no match an empty map is
		// returned.
		Elements tables = doc.select("table[width=93%][bgcolor=#cccccc]");
		if (tables.first() != null) {
			Elements trs1 = tables.first().select("tr");
			
			//组织机构代码 单位名称
			String[] title1 = trs1.first().select("td").first().html().replaceAll("&nbsp;", "").replaceAll("</span>", "").split("<span>");
			fourInsurPayment.put("zzjgdm", title1[1].split("：")[1].trim());
			fourInsurPayment.put("dwmc", title1[2].split("：")[1].trim());
			
			//姓名 个人身份证号
			String[] title2 = trs1.get(1).select("td").first().html().replaceAll("&nbsp;", "").replaceAll("</span>", "").split("<span>");
			fourInsurPayment.put("xm", title2[1].split("：")[1].trim());
			fourInsurPayment.put("gmsfzhm", title2[2].split("：")[1].trim());
			
			//Table 内容
			fourInsurPayment.put("itemSize", trs1.size());
			if(trs1.size() > 4) {
				// Data rows start at index 4; for 7 rows this stores item4, item5 and item6, each
				// a list of cell HTML.
				for (int i = 4; i < trs1.size(); i++) {
					Elements tds4 = trs1.get(i).select("td");
					ArrayList<String> item = new ArrayList<String>(); 
					for (Element td : tds4) {
						item.add(td.html());
					}
					fourInsurPayment.put("item"+i, item);
				}
			}
		}
		return fourInsurPayment;
	}
	
	/**
     * FUNC: 解析失业，工伤，生育保险对账单.
     * 返回Map
     */
	public HashMap<String,Serializable> parseFourInsurPayment02(String paymentString) {
		
		HashMap<String,Serializable> fourInsurPayment = new HashMap<String,Serializable>();

		Document doc = Jsoup.parse(paymentString);
		Elements tables = doc.select("table[width=93%][bgcolor=#cccccc]");
		if (tables.first() != null) {
			Elements trs1 = tables.first().select("tr");
			
			//组织机构代码 单位名称
			String[] title1 = trs1.first().select("td").first().html().replaceAll("&nbsp;", "").replaceAll("</span>", "").split("<span>");
			fourInsurPayment.put("zzjgdm", title1[1].split("：")[1].trim());
			fourInsurPayment.put("dwmc", title1[2].split("：")[1].trim());
			
			//姓名 个人身份证号
			String[] title2 = trs1.get(1).select("td").first().html().replaceAll("&nbsp;", "").replaceAll("</span>", "").split("<span>");
			fourInsurPayment.put("xm", title2[1].split("：")[1].trim());
			fourInsurPayment.put("gmsfzhm", title2[2].split("：")[1].trim());
			
			//Table 内容
			fourInsurPayment.put("itemSize", trs1.size());
			// Here data rows start at index 3, one earlier than the "01" layout; for 6 rows this
			// stores item3, item4 and item5.
			if(trs1.size() > 3) {
				for (int i = 3; i < trs1.size(); i++) {
					Elements tds4 = trs1.get(i).select("td");
					ArrayList<String> item = new ArrayList<String>(); 
					for (Element td : tds4) {
						item.add(td.html());
					}
					fourInsurPayment.put("item"+i, item);
				}
			}
		}

		return fourInsurPayment;
	}
	
	/**
     * FUNC: 获取养老保险对账单.
     * 返回字符串
     */
	public String getStatements(String cxsj) {
		try {
			HashMap<String,String>params = new HashMap<String,String>();  
			params.put("year", cxsj);
			// Needs the logged-in session; the year is sent as the "year" field and the raw HTML
			// is meant for parseStatements.
			HttpResponse response = HttpUtils.sendHttpPost(SITE + "/csibiz/indinfo/search/ind/indOldAgeBillSearchAction!oldAgeBill", cookieStore, localContext, params, "GBK");
			if (response != null && response.getEntity() != null) {
				return EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
     * FUNC: 解析养老保险对账单.
     * 返回Map
     */
	public HashMap<String,Serializable> parseStatements(String statementsString) {
		HashMap<String,Serializable> statementsMap = new HashMap<String,Serializable> (); 
		Document doc = Jsoup.parse(statementsString);
		Elements tables = doc.select("table[width=93%][bgcolor=#cccccc]");
		if (tables.first() != null) {
			Elements headEle = tables.first().select("td[height=25][colspan=14]"); 
			// Two header layouts are handled: one cell spanning 14 columns, or header text spread
			// over rows 0 and 1.
			if (headEle.first() != null && !headEle.first().html().equals("")) {
				String headsEle = headEle.first().html();
				String[] heads = headsEle.split("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
				// This layout uses an ASCII colon, unlike the full-width colon in the other
				// branch.
				statementsMap.put("zzjgdm", heads[0].split(":")[1].trim()); 
				statementsMap.put("xm", heads[1].split(":")[1].trim()); 
				statementsMap.put("gmsfzhm", heads[2].split(":")[1].trim()); 
				statementsMap.put("dnxh", heads[3].split(":")[1].trim()); 
			} else {
				// Row 0 splits on a long &nbsp; run and its second part holds zzjgdm; row 1 splits
				// on a longer run into three "label：value" parts.
				Elements trs1 = tables.first().select("tr");
				statementsMap.put("zzjgdm", trs1.first().select("td").first().html().split("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;")[1].split("：")[1].trim()); 
				String[] title2 = trs1.get(1).select("td").first().html().split("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
				statementsMap.put("xm", title2[0].split("：")[1].replaceAll("&nbsp;", "").trim()); 
				statementsMap.put("gmsfzhm", title2[1].split("：")[1].replaceAll("&nbsp;", "").trim()); 
				statementsMap.put("dnxh", title2[2].split("：")[1].replaceAll("&nbsp;", "").trim()); 
			}
			Elements trs = tables.first().select("tr");
			// Data rows start at index 4; itemSize counts every row, headers included.
			statementsMap.put("itemSize", trs.size());
			if(trs.size() > 4) {
				for (int i = 4; i < trs.size(); i++) {
					Elements tds4 = trs.get(i).select("td");
					ArrayList<String> item = new ArrayList<String>(); 
					for (Element td : tds4) {
						item.add(td.html());
					}
					statementsMap.put("item"+i, item);
				}
			}
			// A second matching table is read as the footer only when it has exactly six cells
			// with height 25, taken in order as the six totals.
			if (tables.size() > 1) {
				if (tables.get(1).select("td[height=25]") != null && tables.get(1).select("td[height=25]").size() == 6) {
					Elements footerEle = tables.get(1).select("td[height=25]");
					statementsMap.put("ylbxgrzhsnjz", footerEle.first().html().trim()); 
					statementsMap.put("ylbxbnjrgrzhhj", footerEle.get(1).html().trim()); 
					statementsMap.put("ylbxbnbjjrgrzhbf", footerEle.get(2).html().trim()); 
					statementsMap.put("ylbxgrzhbxhj", footerEle.get(3).html().trim()); 
					statementsMap.put("bnlx", footerEle.get(4).html().trim()); 
					statementsMap.put("ljjfnx", footerEle.get(5).html().trim()); 
				}
			} 
		}
		return statementsMap;
	}
	
	/**
     * FUNC: 获取医保对账单.
     * 返回字符串
     */
	public String getMedicalinsur(String cxsj) {
		try {
			HashMap<String,String>params = new HashMap<String,String>();  
			params.put("date", cxsj);
			// Needs the logged-in session; the period is sent as the "date" field and the raw HTML
			// is meant for parseMedicalinsur.
			HttpResponse response = HttpUtils.sendHttpPost(SITE + "/csibiz/indinfo/search/ind/yiliaoUserPayAction!yiliaoPaySearch", cookieStore, localContext, params, "GBK");
			if (response != null && response.getEntity() != null) {
				return EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
     * FUNC: 解析医疗保险对账单.
     * 返回Map
     */
	public HashMap<String,Serializable> parseMedicalinsur(String medicalinsurString){
		HashMap<String,Serializable> medicalinsurMap = new HashMap<String,Serializable>();
		Document doc = Jsoup.parse(medicalinsurString);
		Elements tables = doc.select("table[width=93%][bgcolor=#cccccc]");
		if (tables.first() != null) {
			// The header cell is read without a null check, so a table lacking it makes first()
			// return null and html() throw.
			Elements headEle = tables.first().select("td[height=25][colspan=10]"); 
			// Two "label：value" parts come from the long &nbsp; split: index 0 gives xm and index
			// 1 gives gmsfzhm.
			String[] heads = headEle.first().html().split("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
			medicalinsurMap.put("xm", heads[0].split("：")[1].trim()); 
			medicalinsurMap.put("gmsfzhm", heads[1].split("：")[1].trim()); 
			Elements trs = tables.first().select("tr");
			medicalinsurMap.put("itemSize", trs.size());
			// Data rows start at index 3; itemSize still counts all rows.
			if(trs.size() > 3) {
				for (int i = 3; i < trs.size(); i++) {
					Elements tds4 = trs.get(i).select("td");
					ArrayList<String> item = new ArrayList<String>(); 
					for (Element td : tds4) {
						item.add(td.html());
					}
					medicalinsurMap.put("item"+i, item);
				}
			}
		}
		return medicalinsurMap;
	}
	
	/**
     * FUNC: 修改密码.
     * 返回字符串
     */
	public String modifyPw(String oldPass, String logPass, String confirmPassword) {
		try {
			HashMap<String,String>params = new HashMap<String,String>();  
			params.put("oldPass", oldPass);
			params.put("logPass", logPass);
			params.put("confirmPassword", confirmPassword);
			// Sends the old password, new password and confirmation in the current logged-in
			// session; the reply HTML is meant for parseModifyPw.
			HttpResponse response = HttpUtils.sendHttpPost(SITE + "/csibiz/indinfo/changPasswordAction!indUserChangPass", cookieStore, localContext, params, "GBK");
			if (response != null && response.getEntity() != null) {
				return EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
     * FUNC: 解析修改密码.
     * 返回修改结果
     */
	public String parseModifyPw(String modifyPwString) {
		String retString;
		Document doc = Jsoup.parse(modifyPwString);
		// The message is chosen in priority order: a non-empty span inside the "messages" element,
		// then the first strong>label, then a fixed failure text.
		Element messageEle = doc.getElementById("messages");
		if (messageEle != null) {
			retString = messageEle.select("li>span").html();
			if (!StringUtils.isEmpty(retString)) {
				return retString;
			}
		}
		Element lableEle = doc.select("strong>label").first();
		
		if (lableEle != null) {
			retString = lableEle.html();
		} else {
			retString = "密码修改失败";
		}
		
		return retString;
	}
	
	/**
     * FUNC: 获取用户注册的验证码.
     * 返回验证码图片流
     */
	public InputStream getRegistImageSafeCode() {
		InputStream is = null;
		
		removeAllCache();
		
		try {
			cookieStore = new BasicCookieStore();
			localContext = new BasicHttpContext(); 
			// Visits the registration page first so its cookies land in the fresh store before the
			// captcha request.
			HttpUtils.sendHttpGet(SITE + "/csibiz/indinfo/passwordSetAction!gerenreg1", cookieStore, localContext);
			//验证码图片流
			HttpResponse response1 = HttpUtils.sendHttpPost(SITE + "/csibiz/indinfo/validationCodeServlet.do", cookieStore, localContext,null, "GBK");
			if (response1 != null && response1.getEntity() != null) {
				is = response1.getEntity().getContent();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return is;
	}
	
	/**
     * FUNC: 用户注册.
     * 返回注册结果
     */
	public String regist(String sfzhm,String sbkhmlx, String khm, String pass, String safeCode) {
		String retString = null;
		try {
			HashMap<String,String>params = new HashMap<String,String>();  
			
			params.put("idCode", sfzhm);//身份证号
			// Only "01" sends the card number as hosCode; every other value sends it as fourCode.
			if (sbkhmlx.equals("01")) {
				params.put("hosCode", khm);
			} else {
				params.put("fourCode", khm);
			}
			
			params.put("logPass", pass);//密码
			params.put("confirmPassword", pass);//密码
			params.put("safeCode", safeCode);//验证码
			HttpResponse response = HttpUtils.sendHttpPost(SITE + "/csibiz/indinfo/passwordSetAction!gerenreg", cookieStore, localContext, params, "GBK");
			if (response != null && response.getEntity() != null) {
				String hString = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
				Document doc = Jsoup.parse(hString);
				// A non-empty red message wins and is returned at once, with &nbsp; removed.
				Element fontEle = doc.select("span>font[color=red][size=4]").first();
				if (fontEle != null) {
					String messageString = fontEle.html().replaceAll("&nbsp;", "").trim();
					if (!messageString.equals("")) {
						return messageString;
					}
				}
				// Otherwise the STYLE5 span's text is used; if that is missing or blank the result
				// stays null.
				Element messageEle = doc.select("div>span[class=STYLE5]").first();
				if (messageEle != null && !messageEle.html().trim().equals("")) {
					retString = messageEle.html().trim();
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retString;
	}
	
	/**
     * FUNC: 获取用户忘记密码的验证码.
     * 返回验证码图片流
     */
	public InputStream getResetPassImageSafeCode() {
		InputStream is = null;
		removeAllCache();
		try {
			cookieStore = new BasicCookieStore();
			localContext = new BasicHttpContext(); 
			
			// The reset page is fetched first; its body is needed for the hidden form token.
			HttpResponse hresponse = HttpUtils.sendHttpPost(SITE + "/csibiz/indinfo/reset_password.jsp", cookieStore, localContext, null, "GBK");
			
			//Token解析
			String hString = EntityUtils.toString(hresponse.getEntity(), HTTP.UTF_8);
			Document doc = Jsoup.parse(hString);
			// Takes the value of the first hidden struts.token input; if the page has none,
			// first() is null and the exception is caught, so no image stream is returned.
			Elements trs1 = doc.select("input[type=hidden][name=struts.token]");
			String token = trs1.first().attr("value");
			// Kept in userCache so that reset can send it with the form.
			userCache.put("token", token);
			
			//验证码图片流
			HttpResponse response = HttpUtils.sendHttpPost(SITE + "/csibiz/indinfo/validationCodeServlet.do", cookieStore, localContext,null, "GBK");
			if (response != null && response.getEntity() != null) {
				is = response.getEntity().getContent();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return is;
	}
	
	/**
     * FUNC: 忘记密码时重设密码.
     * 返回重设结果
     */
	public String reset(String sfzhm,String sbkhmlx, String khm, String pass, String safeCode) {
		String retString = null;
		try {
			HashMap<String,String>params = new HashMap<String,String>();
			
			// The token fields are added only when getResetPassImageSafeCode stored a token in
			// this session.
			if (userCache.get("token") != null) {
				params.put("struts.token.name", "struts.token");
				params.put("struts.token", (String)userCache.get("token"));
			}
			
			params.put("idCode", sfzhm);
			if (sbkhmlx.equals("01")) {
				params.put("hosCode", khm);
			} else {
				params.put("fourCode", khm);
			}
			params.put("logPass", pass);
			params.put("confirmPassword", pass);
			params.put("safeCode", safeCode);
			// Parsing of the reply follows the same order as regist: red message first, then the
			// STYLE5 span, else null.
			HttpResponse response = HttpUtils.sendHttpPost(SITE + "/csibiz/indinfo/passwordSetAction!verifyIndUser", cookieStore, localContext, params, "GBK");
			if (response != null && response.getEntity() != null) {
				String hString = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
				Document doc = Jsoup.parse(hString);
				Element fontEle = doc.select("span>font[color=red][size=4]").first();
				if (fontEle != null) {
					String messageString = fontEle.html().replaceAll("&nbsp;", "").trim();
					if (!messageString.equals("")) {
						return messageString;
					}
				}
				Element messageEle = doc.select("div>span[class=STYLE5]").first();
				if (messageEle != null && !messageEle.html().trim().equals("")) {
					retString = messageEle.html().trim();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retString;
	}

	
	/**
     * FUNC: 检查是否有更新版本.
     * 返回新的版本号
     */
	public String getNewVersion() {
		String version = null;
        try {
            // Reads a properties file from the update host; the "version" key gives the newest
            // version string.
            URL url = new URL(UPDATES + "/project.properties");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.connect();
            
            InputStream inputStream = conn.getInputStream();//获取输入流
            Properties p = new Properties();
            p.load(inputStream);
            inputStream.close();
            conn.disconnect();
            // Null when the key is absent or any step threw.
            version = p.getProperty("version");
        } catch (Exception e) {
            e.printStackTrace();
        }
       
        return version;
	}
	
	/**
     * FUNC: 检查是否有更新版本.
     * 返回是否更新
     */
	public boolean hasNewVersion(Context ctx) {
		//目前版本
		String CVersionString = getPackageInfo(ctx).versionName;
		
		//新版本
        String NVersionString = sscService.getNewVersion();
        
        // With either version missing the method answers false.
        if (CVersionString != null && NVersionString != null) {
	       //版本号按点分段，逐段按整数比较
	       String[] NVersion = NVersionString.trim().split("\\.");//新版本
	       String[] CVersion = CVersionString.trim().split("\\.");//当前版本
	       
	       //比较版本
	       for (int i = 0; i < Math.max(NVersion.length, CVersion.length); i++) {
	    	   // A non-numeric segment makes parseInt throw NumberFormatException, which this
	    	   // method does not catch.
	    	   int n = i < NVersion.length ? Integer.parseInt(NVersion[i]) : 0;
	    	   int c = i < CVersion.length ? Integer.parseInt(CVersion[i]) : 0;
	    	   if (c != n) {
	    		   // The first differing segment decides; true only when the installed segment is
	    		   // lower.
	    		   return c < n;
	    	   }
	       }
        }
        
        return false;
	}
	
	/**
	 * 
	 * FUNC: 获取版本号信息
	 */
	protected PackageInfo getPackageInfo(Context ctx) {
		PackageInfo packageInfo = null;
		try {
			// Flag 0 asks for basic package data only; on NameNotFoundException the method returns
			// null.
			packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packageInfo;
	}
	
	/**
     * FUNC: 清空缓存.
     * 
     */
	public void removeAllCache() {
		// Keys are copied out before removal so the map is never changed while its key set is
		// being walked.
		ArrayList keyList = new ArrayList();
        Set keyset = userCache.keySet();
        Object[] keys = keyset.toArray();
        for (int i = 0; i < keys.length; ++i) {
        	keyList.add(keys[i]);
        }
        for (Object key : keyList) {
        	userCache.remove(key);
        }
	}
	
}
