package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

/**
 * Stand-in for the servers the app talks to, which can't be reached here: the social-insurance
 * site (its pages under /csibiz), the update server (/project.properties, /csibiz.apk) and the
 * download server (/svn/SocialSecurityCheck/BJHousingFund.apk). It serves on 127.0.0.1 from the
 * insured persons in stubs/site/persons.properties, keeps sessions by cookie, and computes every
 * amount from a person's contribution bases and its rates (unit/personal): pension 16%/8%, all of
 * the 8% into the personal account, which earns 3% a year; unemployment 0.8%/0.2%; injury 0.4%;
 * maternity 0.8%; medical 10%/2% + 3, of which 0.8% and the 2% go into the personal account.
 * Alone: java standin.SiteServer [port] (see README); the tests start it in-process.
 */
public class SiteServer {
	private static final String NBSP22 = "&nbsp;".repeat(22);
	private static final String[][] PERSON_ROWS = { { "参加险种", "cjxz" },
			{ "姓名", "xm", "公民身份号码", "gmsfzh" }, { "性别", "xb", "出生日期", "csrq" },
			{ "民族", "mz", "婚姻状况", "hyzk" }, { "文化程度", "whcd", "户口性质", "hkxz" },
			{ "户口所在区县", "hkszqx", "参保时间", "cbsj" }, { "户口所在地地址", "hkszddz", "邮编", "hkszdyb" },
			{ "居住地地址", "jzddz", "邮编", "jzdyb" }, { "邮寄地址", "yjddz", "邮编", "yjdyb" },
			{ "参保人电话", "cbrdh", "联系人姓名", "lxrxm", "联系人电话", "lxrdh" },
			{ "参加工作日期", "cjgzrq", "个人身份", "grsf", "申报月均工资收入", "sbyjsr" },
			{ "缴费人员类别", "jfrylb", "医疗参保人员类别", "ylcblb" }, { "离退休类别", "ltxlb", "离退休日期", "ltxrq" },
			{ "农转工类别", "nzflb", "批准征地日期", "pzzdrq" }, { "农转工办结单位", "nzgbjdwmc", "是否合同制", "sfhtsb" },
			{ "特殊标识", "tsbs", "残疾证编号", "cjzbh", "军转", "jz" },
			{ "工作居住证编码", "bjgzjzzbm", "有效期截止日", "yxqjzr" }, { "委托代发银行名称", "wtdfjjyhmc" },
			{ "银行行号", "wtdfjjyhhh", "银行账号", "wtdfjjyhzh" }, { "医疗视同缴费年限", "ylbxstjfnx", "定点医疗机构1", "ddyljg1" },
			{ "定点医疗机构2", "ddyljg2", "定点医疗机构3", "ddyljg3" }, { "定点医疗机构4", "ddyljg4", "定点医疗机构5", "ddyljg5" } };

	private static SiteServer running;

	private final HttpServer server;
	private final List<Map<String, String>> persons = new ArrayList<Map<String, String>>();
	private final Map<String, Map<String, String>> sessions = new HashMap<String, Map<String, String>>();
	private final Random random = new SecureRandom();
	private volatile String version = System.getProperty("standin.version", "1.0");
	private volatile String lastCode;

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("site stand-in on http://127.0.0.1:" + running.server.getAddress().getPort());
	}

	/** Starts the stand-in once per JVM. */
	public static synchronized SiteServer start(int port) throws IOException {
		if (running == null) {
			running = new SiteServer(port);
		}
		return running;
	}

	private SiteServer(int port) throws IOException {
		Properties data = new Properties();
		try (InputStreamReader in = new InputStreamReader(new FileInputStream(
				System.getProperty("standin.data", "stubs/site/persons.properties")), StandardCharsets.UTF_8)) {
			data.load(in);
		}
		for (String id : data.getProperty("persons").split(",")) {
			Map<String, String> person = new HashMap<String, String>();
			for (String key : data.stringPropertyNames()) {
				if (key.startsWith(id + ".")) {
					person.put(key.substring(id.length() + 1), data.getProperty(key));
				}
			}
			persons.add(person);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The code drawn in the newest picture, as a person reads it. */
	public String code() {
		return lastCode;
	}

	/** The newest version that the update server offers. */
	public void setVersion(String version) {
		this.version = version;
	}

	/** The bytes of an apk that the stand-in serves. */
	public byte[] apk(String name) throws IOException {
		// Unlike a real Android package, which must hold an AndroidManifest.xml and valid dex
		// bytecode to install, this zip holds only version.txt, with the file name and current
		// version, and 20000 bytes from a Random seeded with the name's hash. Entry times are
		// fixed at 0, so the same name and version give the same bytes each time, but nothing in
		// it can be installed or run.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			ZipEntry entry = new ZipEntry("version.txt");
			entry.setTime(0);
			zip.putNextEntry(entry);
			zip.write((name + " " + version).getBytes(StandardCharsets.UTF_8));
			entry = new ZipEntry("classes.dex");
			entry.setTime(0);
			zip.putNextEntry(entry);
			byte[] body = new byte[20000];
			new Random(name.hashCode()).nextBytes(body);
			zip.write(body);
		}
		return bytes.toByteArray();
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = params(ex);
			if (path.equals("/project.properties")) {
				send(ex, 200, "text/plain; charset=UTF-8", ("version=" + version + "\n").getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (path.endsWith(".apk")) {
				send(ex, 200, "application/vnd.android.package-archive", apk(path.substring(path.lastIndexOf('/') + 1)));
				return;
			}
			String action = path.substring(path.lastIndexOf('/') + 1);
			Map<String, String> session = session(ex, action.equals("geren.jsp")
					|| action.equals("passwordSetAction!gerenreg1") || action.equals("reset_password.jsp"));
			if (action.equals("validationCodeServlet.do")) {
				send(ex, 200, "image/png", picture(session));
				return;
			}
			Map<String, String> user = session == null ? null : person("gmsfzh", session.get("user"));
			String page;
			switch (action) {
			case "login_check":
				page = login(session, p);
				break;
			case "passwordSetAction!gerenreg":
				page = setPassword(session, p, false);
				break;
			case "passwordSetAction!verifyIndUser":
				page = setPassword(session, p, true);
				break;
			case "reset_password.jsp":
				session.put("token", Long.toString(random.nextLong() & Long.MAX_VALUE, 36));
				page = "<form><input type=\"hidden\" name=\"struts.token\" value=\"" + session.get("token") + "\"></form>";
				break;
			case "passwordSetAction!gerenreg1":
				page = "<form>个人用户注册</form>";
				break;
			default:
				page = user == null ? loginPage("") : query(action, user, p);
			}
			send(ex, 200, "text/html; charset=UTF-8", ("<html><body>" + page + "</body></html>").getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=UTF-8", e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private String query(String action, Map<String, String> user, Map<String, String> p) {
		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		switch (action) {
		case "indNewInfoSearchAction":
			return personInfo(user);
		case "indOldAgeBillSearchAction!oldAgeBill":
			return statements(user, Integer.parseInt(p.get("year")));
		case "yiliaoUserPayAction!yiliaoPaySearch":
			return medical(user, Integer.parseInt(p.get("date")));
		case "indPaySearchAction!oldage":
		case "indPaySearchAction!unemployment":
		case "indPaySearchAction!injuries":
		case "indPaySearchAction!maternity":
			return payments(action.substring(action.indexOf('!') + 1), user, "02".equals(p.get("searchYear")) ? thisYear - 1 : thisYear);
		case "changPasswordAction!indUserChangPass":
			return changePassword(user, p);
		default:
			return loginPage("");
		}
	}

	private String loginPage(String message) {
		return "<form action=\"login_check\" method=\"post\">身份证号<input name=\"j_username\">密码<input name=\"j_password\" type=\"password\">"
				+ "附加码<input name=\"safecode\"></form>" + (message.isEmpty() ? "" : red(message));
	}

	private static String red(String message) {
		return "<span><font color=\"red\" size=\"4\">" + message + "</font></span>";
	}

	private String login(Map<String, String> session, Map<String, String> p) {
		if (session == null || !p.get("safecode").equals(session.get("code"))) {
			return loginPage("附加码输入错误");
		}
		Map<String, String> user = person("gmsfzh", p.get("j_username"));
		if (user == null || user.get("password").isEmpty() || !user.get("password").equals(p.get("j_password"))) {
			return loginPage("身份证号或密码验证失败");
		}
		session.put("user", user.get("gmsfzh"));
		return "<div>欢迎您，" + user.get("xm") + "</div>";
	}

	/** Registration (reset false) and reset of a forgotten password (reset true). */
	private String setPassword(Map<String, String> session, Map<String, String> p, boolean reset) {
		if (session == null) {
			return red("页面已过期，请重新打开");
		}
		if (reset && (session.get("token") == null || !session.remove("token").equals(p.get("struts.token")))) {
			return red("请不要重复提交");
		}
		if (!p.get("safeCode").equals(session.get("code"))) {
			return red("附加码输入错误");
		}
		Map<String, String> user = person("gmsfzh", p.get("idCode"));
		boolean card = user != null && (p.containsKey("hosCode") ? user.get("hosCode").equals(p.get("hosCode"))
				: user.get("fourCode").equals(p.get("fourCode")));
		if (!card) {
			return red("身份证号与卡号不符");
		}
		if (!p.get("logPass").equals(p.get("confirmPassword"))) {
			return red("两次输入的密码不一致");
		}
		if (reset == user.get("password").isEmpty()) {
			return red(reset ? "该用户尚未注册" : "该用户已注册，请直接登录");
		}
		user.put("password", p.get("logPass"));
		return "<div><span class=\"STYLE5\">" + (reset ? "密码重置成功，请用新密码登录" : "注册成功，请登录") + "</span></div>";
	}

	private String changePassword(Map<String, String> user, Map<String, String> p) {
		if (!user.get("password").equals(p.get("oldPass"))) {
			return "<strong><label>原密码不正确</label></strong>";
		}
		if (!p.get("logPass").equals(p.get("confirmPassword"))) {
			return "<strong><label>两次输入的新密码不一致</label></strong>";
		}
		user.put("password", p.get("logPass"));
		return "<div id=\"messages\"><ul><li><span>密码修改成功</span></li></ul></div>";
	}

	private String personInfo(Map<String, String> u) {
		StringBuilder s = new StringBuilder("<table width=\"93%\" border=\"0\" align=\"center\"><tr><td height=\"25\" colspan=\"10\">单位名称："
				+ u.get("dwmc") + NBSP22 + "组织机构代码：" + u.get("zzjgdm") + NBSP22 + "登记证编号：" + u.get("djzbh")
				+ NBSP22 + "所属区县：" + u.get("ssqx") + "</td></tr></table><table width=\"93%\" border=\"0\" align=\"center\">");
		for (String[] row : PERSON_ROWS) {
			s.append("<tr>");
			for (int i = 0; i < row.length; i += 2) {
				s.append("<td>").append(row[i]).append("：</td><td>").append(u.get(row[i + 1])).append("</td>");
			}
			s.append("</tr>");
		}
		return s.append("</table>").toString();
	}

	/** The monthly base of a year, or 0 when the person paid nothing that year. */
	private static double base(Map<String, String> u, int year) {
		String[] bases = u.get("bases").split(",");
		int index = bases.length - 1 - (Calendar.getInstance().get(Calendar.YEAR) - year);
		return index >= 0 && index < bases.length ? Double.parseDouble(bases[index]) : 0;
	}

	/** The months of a year that have been paid: none, all twelve, or this year's up to now. */
	private static int months(Map<String, String> u, int year) {
		Calendar now = Calendar.getInstance();
		return base(u, year) == 0 ? 0 : year == now.get(Calendar.YEAR) ? now.get(Calendar.MONTH) + 1 : 12;
	}

	private static String money(double amount) {
		return String.format("%.2f", amount);
	}

	private static String tds(String... cells) {
		StringBuilder s = new StringBuilder("<tr>");
		for (String cell : cells) {
			s.append("<td>").append(cell).append("</td>");
		}
		return s.append("</tr>").toString();
	}

	private static String spans(String first, String second) {
		return "<tr><td colspan=\"12\"><span>" + first + "</span>&nbsp;&nbsp;<span>" + second + "</span></td></tr>";
	}

	private String payments(String type, Map<String, String> u, int year) {
		StringBuilder s = new StringBuilder("<table width=\"93%\" bgcolor=\"#cccccc\">");
		s.append(spans("组织机构代码：" + u.get("zzjgdm"), "单位名称：" + u.get("dwmc")));
		s.append(spans("姓名：" + u.get("xm"), "公民身份号码：" + u.get("gmsfzh")));
		double b = base(u, year);
		if (type.equals("oldage")) {
			s.append(tds("缴费年月", "缴费日期", "", "缴费基数", "单位缴费", "个人缴费", "单位划转", "合计", "缴费单位代码", "缴费区县", "缴费人员类别", "账户类型"));
			s.append(tds("", "个人", "单位", "", "", "", "", "", "", "", "", ""));
		} else {
			s.append(tds("所属年月", "缴费日期", "缴费工资", "缴费基数", "单位缴费", type.equals("unemployment") ? "个人缴费" : ""));
		}
		for (int m = 1; m <= months(u, year); m++) {
			String month = String.format("%d%02d", year, m), paid = String.format("%d-%02d-15", year, m);
			switch (type) {
			case "oldage":
				s.append(tds(month, paid, paid, money(b), money(b * 0.16), money(b * 0.08), money(0), money(b * 0.08),
						u.get("zzjgdm"), u.get("ssqx"), u.get("jfrylb"), "个人账户"));
				break;
			case "unemployment":
				s.append(tds(month, paid, money(b), money(b), money(b * 0.008), money(b * 0.002)));
				break;
			default:
				s.append(tds(month, paid, money(b), money(b), money(b * (type.equals("injuries") ? 0.004 : 0.008))));
			}
		}
		return s.append("</table>").toString();
	}

	private String statements(Map<String, String> u, int year) {
		StringBuilder s = new StringBuilder("<table width=\"93%\" bgcolor=\"#cccccc\"><tr><td height=\"25\" colspan=\"14\">");
		String nbsp15 = "&nbsp;".repeat(15);
		s.append("组织机构代码:" + u.get("zzjgdm") + nbsp15 + "姓名:" + u.get("xm") + nbsp15 + "公民身份号码:" + u.get("gmsfzh")
				+ nbsp15 + "电脑序号:" + u.get("fourCode") + "</td></tr>");
		s.append("<tr><td colspan=\"14\">" + year + "年社会保险对帐单</td></tr>");
		s.append(tds("月份", "申报月缴费工资", "缴费基数", "", "", "", "养老保险", "", "", "失业保险", "", "工伤", "生育", "人员类别"));
		s.append(tds("", "", "养老", "失业", "工伤", "生育", "单位缴费", "个人缴费", "记入个人账户", "单位缴费", "个人缴费", "", "", ""));
		double b = base(u, year);
		for (int m = 1; m <= months(u, year); m++) {
			String mb = money(b);
			s.append(tds(String.format("%02d", m), mb, mb, mb, mb, mb, money(b * 0.16), money(b * 0.08), money(b * 0.08),
					money(b * 0.008), money(b * 0.002), "已缴费", "已缴费", u.get("jfrylb")));
		}
		s.append("</table>");
		// The personal pension account: each year's 8% plus 3% interest on the carried balance.
		double carry = 0;
		int paidMonths = 0;
		for (int y = year - 60; y < year; y++) {
			carry += carry * 0.03 + base(u, y) * 0.08 * months(u, y);
			paidMonths += months(u, y);
		}
		double thisYear = b * 0.08 * months(u, year), interest = carry * 0.03;
		paidMonths += months(u, year);
		return s.append("<table width=\"93%\" bgcolor=\"#cccccc\"><tr><td>上年结转</td><td height=\"25\">" + money(carry)
				+ "</td><td>本年记入</td><td height=\"25\">" + money(thisYear) + "</td><td>本年补缴记入</td><td height=\"25\">"
				+ money(0) + "</td></tr><tr><td>本息合计</td><td height=\"25\">" + money(carry + thisYear + interest)
				+ "</td><td>本年利息</td><td height=\"25\">" + money(interest) + "</td><td>累计缴费年限</td><td height=\"25\">"
				+ (paidMonths / 12) + "年" + (paidMonths % 12) + "个月</td></tr></table>").toString();
	}

	private String medical(Map<String, String> u, int year) {
		StringBuilder s = new StringBuilder("<table width=\"93%\" bgcolor=\"#cccccc\"><tr><td height=\"25\" colspan=\"10\">姓名："
				+ u.get("xm") + NBSP22 + "公民身份号码：" + u.get("gmsfzh") + "</td></tr>");
		s.append("<tr><td colspan=\"10\">" + year + "年医疗保险缴费情况</td></tr>");
		s.append(tds("缴费年月", "缴费类别", "缴费基数", "单位缴费", "个人缴费", "个人账户合计", "单位缴费划入", "个人缴费划入", "缴费单位名称", "缴费区县"));
		double b = base(u, year);
		for (int m = 1; m <= months(u, year); m++) {
			s.append(tds(String.format("%d%02d", year, m), "正常缴费", money(b), money(b * 0.10), money(b * 0.02 + 3),
					money(b * 0.028), money(b * 0.008), money(b * 0.02), u.get("dwmc"), u.get("ssqx")));
		}
		return s.append("</table>").toString();
	}

	private Map<String, String> person(String key, String value) {
		for (Map<String, String> person : persons) {
			if (person.get(key).equals(value)) {
				return person;
			}
		}
		return null;
	}

	/** The request's session; the pages that open a flow begin a new one. */
	private Map<String, String> session(HttpExchange ex, boolean begin) {
		String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
		int at = cookie.indexOf("JSESSIONID=");
		Map<String, String> session = at < 0 ? null : sessions.get(cookie.substring(at + 11).split(";")[0].trim());
		if (begin) {
			String id = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
			session = new HashMap<String, String>();
			sessions.put(id, session);
			ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/csibiz");
		}
		return session;
	}

	private byte[] picture(Map<String, String> session) throws IOException {
		lastCode = String.format("%04d", random.nextInt(10000));
		if (session != null) {
			session.put("code", lastCode);
		}
		BufferedImage image = new BufferedImage(60, 22, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 60, 22);
		g.setColor(Color.BLUE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));
		g.drawString(lastCode, 6, 18);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	/** The query's and the form's parameters; form bodies arrive encoded in GBK. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String query = ex.getRequestURI().getRawQuery();
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : ((query == null ? "" : query) + "&" + form).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "GBK"), URLDecoder.decode(pair.substring(eq + 1), "GBK"));
			}
		}
		return params;
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
