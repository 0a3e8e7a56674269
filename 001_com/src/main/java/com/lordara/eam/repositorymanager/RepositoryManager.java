package com.lordara.eam.repositorymanager;

import com.lordara.eam.base.EmptyResultException;
import com.lordara.eam.base.ErrorAnalyzer;
import com.lordara.eam.base.ErrorCode;
import com.lordara.eam.base.PasswordCrypto;
import com.lordara.eam.base.RepositoryException;
import com.lordara.eam.cache.CacheManager;
import com.lordara.eam.config.ConfigHelper;
import com.lordara.eam.config.ConfigureFactory;
import com.lordara.eam.xmlrpc.XmlRpcComponent;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Array;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Repository Manager (XML-RPC 이름 "RM").
 *
 * 이름 붙은 질의(named query)를 $(NEXESS_HOME)/config/db/StatementCache.properties 에서
 * 읽어 nexess.xml Host/RM 의 JDBC url 로 연결한 데이터베이스에서 실행한다.
 * <ul>
 * <li>질의의 인자는 순서대로 ?1, ?2 ... 에 대응한다. Vector 인자는 ARRAY 로 넘긴다.
 *     query(name, columns, args) 에서는 columns 가 ?1 (ARRAY), args 가 ?2 부터이다.</li>
 * <li>한 질의에 여러 문장을 ';' 로 이어 쓸 수 있고 마지막 문장의 결과를 돌려준다.</li>
 * <li>select 결과는 row 의 Vector 이다. BOOLEAN 은 Boolean, INTEGER 는 Integer,
 *     ARRAY 는 Vector, 그 외는 String(null 은 "") 이다.
 *     결과가 없으면 EmptyResultException(9002) 을 던진다.</li>
 * <li>SQL 이 실패하면 RepositoryException(9007) 을 던지고, 그 nonce 로 ErrorAnalyzer 가
 *     실제 에러 코드와 설명을 알려 준다.</li>
 * <li>insert/update/delete 는 [["처리된 row 수"]] 를 돌려준다.</li>
 * </ul>
 * 데이터베이스에 테이블이 없으면 처음 시작할 때 config/db/schema.sql 과
 * config/db/sample-data.sql 을 실행한다.
 * 비밀번호는 질의 안에서 NX_PROTECT(평문, salt) 로 저장 형식을 만들고
 * NX_REVEAL(저장값, salt) 로 AuthEngine 이 비교하는 형식을 얻는다 (schema.sql 의 ALIAS).
 * <p>
 * 표가 아닌 결과 모양: 이름이 NX_SPREAD 인 ARRAY 열은 그 원소들이 행에 펼쳐지고 (NULL 이면 없음),
 * 첫 열의 이름이 NX_RESULT 이면 첫 행 자체가 결과이다.
 * insert/update/delete 가 행을 바꾸면 질의의 문자열 인자들을 캐시에 바뀐 id 로 알린다
 * ({@link CacheManager#makeDirty(List)}).
 */
public class RepositoryManager extends XmlRpcComponent {

	private static Logger logger = Logger.getLogger(RepositoryManager.class);

	/** 행을 펼치는 열, 행을 결과로 삼는 열의 이름 */
	private static final String SPREAD_COLUMN = "NX_SPREAD";
	private static final String RESULT_COLUMN = "NX_RESULT";

	private Properties statements = new Properties();

	/** nexess.xml Global/PasswordCrypto 가 정하는 비밀번호 암호화 */
	private static PasswordCrypto crypto;

	private Connection connection;

	protected boolean init() {
		status = STATUS_PREPARE;
		try {
			Element rm = ConfigHelper.getMyComponent("RM");
			String home = new File(ConfigureFactory.getHomeDir()).getAbsolutePath();
			String url = rm.getAttributeValue("url").replace("${nexess.home}", home);

			Properties loaded = new Properties();
			InputStreamReader reader = new InputStreamReader(new FileInputStream(
					ConfigureFactory.DEFAULT_DB_QUERY_PROPERTY_FILE), "UTF-8");
			loaded.load(reader);
			reader.close();
			statements = loaded;

			connection = DriverManager.getConnection(url,
					rm.getAttributeValue("user"), rm.getAttributeValue("password"));
			if (!connection.getMetaData().getTables(null, null, "IDENTITY", null).next()) {
				runScript(home + "/config/db/schema.sql");
				runScript(home + "/config/db/sample-data.sql");
			}
			status = STATUS_OK;
			logger.info("RM connected to " + url + ", " + statements.size() + " named queries");
			return true;
		} catch (Exception e) {
			logger.fatal("RM initialization failed", e);
			status = STATUS_ERROR;
			return false;
		}
	}

	private void runScript(String file) throws SQLException {
		logger.info("RM runs " + file);
		Statement st = connection.createStatement();
		st.execute("RUNSCRIPT FROM '" + file + "' CHARSET 'UTF-8'");
		st.close();
	}

	protected synchronized boolean halt() {
		status = STATUS_NONE;
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (SQLException e) {
			logger.warn("RM close failed", e);
		}
		connection = null;
		return true;
	}

	public String getVersion() {
		return "$Id: RepositoryManager.java,v 1.0 $";
	}

	private static synchronized PasswordCrypto getCrypto() {
		if (crypto == null) {
			crypto = PasswordCrypto.newInstance();
		}
		return crypto;
	}

	/**
	 * 비밀번호의 저장 형식: useHash 이면 hash, 아니면 salt 로 암호화한 값. (SQL 함수 NX_PROTECT)
	 */
	public static String protect(String password, String salt) {
		PasswordCrypto pc = getCrypto();
		return pc.isUseHash() ? pc.hashPassword(password, salt) : pc.encryptPassword(password, salt);
	}

	/**
	 * AuthEngine 이 비교하는 비밀번호: useHash 이면 저장값 그대로, 아니면 복호화한 평문. (SQL 함수 NX_REVEAL)
	 */
	public static String reveal(String stored, String salt) {
		PasswordCrypto pc = getCrypto();
		return pc.isUseHash() ? stored : pc.decryptPassword(stored, salt);
	}

	/** 단일 노드 RM 은 항상 master 이다. */
	public boolean isMaster() {
		return true;
	}

	/**
	 * 이름 붙은 질의를 실행한다. (XML-RPC RM.query 2 인자)
	 */
	public Vector query(String namedQuery, Vector args) throws RepositoryException {
		return execute(namedQuery, args);
	}

	/**
	 * 확장 필드 이름 목록(columns) 을 쓰는 질의를 실행한다. (XML-RPC RM.query 3 인자)
	 */
	public Vector query(String namedQuery, Vector columns, Vector args) throws RepositoryException {
		Vector all = new Vector(args.size() + 1);
		all.add(columns);
		all.addAll(args);
		return execute(namedQuery, all);
	}

	private synchronized Vector execute(String namedQuery, Vector args) throws RepositoryException {
		if (status != STATUS_OK) {
			throw new RepositoryException(status == STATUS_PREPARE ? ErrorCode.RM_STATUS_PREPARE
					: ErrorCode.RM_STATUS_ERROR, "RM is not ready: status " + status);
		}
		String sql = statements.getProperty(namedQuery);
		if (sql == null) {
			throw new RepositoryException(ErrorCode.GENERIC_REPOSITORY_MANAGER,
					"Unknown named query: " + namedQuery);
		}
		logger.debug(namedQuery + " " + args);
		String[] parts = sql.split(";");
		Vector result = null;
		changed = false;
		try {
			connection.setAutoCommit(false);
			for (int i = 0; i < parts.length; i++) {
				if (parts[i].trim().length() > 0) {
					result = executeOne(parts[i], args);
				}
			}
			connection.commit();
			if (changed) {
				CacheManager.makeDirty(args);
			}
		} catch (SQLException e) {
			try {
				connection.rollback();
			} catch (SQLException re) {
				logger.warn("rollback failed", re);
			}
			logger.error(namedQuery + " failed", e);
			// ErrorAnalyzer.getAnalyzedError(nonce) 가 에러 코드와 설명을 알려 준다.
			throw new RepositoryException(ErrorCode.ANALYTIC_EXCEPTION, namedQuery + ": " + e.getMessage(),
					ErrorAnalyzer.keep(e));
		}
		if (result == null) {
			throw new EmptyResultException(ErrorCode.NO_MORE_ROWS, "No more rows: " + namedQuery);
		}
		return result;
	}

	/** 실행 중인 질의가 행을 바꾸었는가 */
	private boolean changed;

	/** 한 문장을 실행한다. select 결과가 없으면 null 을 돌려준다. */
	private Vector executeOne(String sql, Vector args) throws SQLException {
		PreparedStatement ps = connection.prepareStatement(sql);
		try {
			int n = ps.getParameterMetaData().getParameterCount();
			for (int i = 0; i < n && i < args.size(); i++) {
				ps.setObject(i + 1, toSqlValue(args.get(i)));
			}
			if (!ps.execute()) {
				changed |= ps.getUpdateCount() > 0;
				Vector row = new Vector(1);
				row.add(String.valueOf(ps.getUpdateCount()));
				Vector result = new Vector(1);
				result.add(row);
				return result;
			}
			ResultSet rs = ps.getResultSet();
			ResultSetMetaData md = rs.getMetaData();
			int columns = md.getColumnCount();
			Vector rows = new Vector();
			while (rs.next()) {
				Vector row = new Vector(columns);
				for (int c = 1; c <= columns; c++) {
					Object value = toXmlRpcValue(md.getColumnType(c) == Types.ARRAY
							? rs.getArray(c) : rs.getObject(c));
					if (SPREAD_COLUMN.equalsIgnoreCase(md.getColumnLabel(c))) {
						if (value instanceof Vector) {
							row.addAll((Vector) value);
						}
					} else {
						row.add(value);
					}
				}
				rows.add(row);
			}
			if (!rows.isEmpty() && RESULT_COLUMN.equalsIgnoreCase(md.getColumnLabel(1))) {
				return (Vector) rows.get(0);
			}
			return rows.isEmpty() ? null : rows;
		} finally {
			ps.close();
		}
	}

	private static Object toSqlValue(Object arg) {
		if (arg instanceof List) {
			List list = (List) arg;
			Object[] array = new Object[list.size()];
			for (int i = 0; i < array.length; i++) {
				array[i] = toSqlValue(list.get(i));
			}
			return array;
		}
		if (arg instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) arg);
		}
		return arg;
	}

	private static Object toXmlRpcValue(Object value) throws SQLException {
		if (value == null) {
			return "";
		}
		if (value instanceof Array) {
			value = ((Array) value).getArray();
		}
		if (value instanceof Object[]) {
			Object[] array = (Object[]) value;
			Vector v = new Vector(array.length);
			for (int i = 0; i < array.length; i++) {
				v.add(toXmlRpcValue(array[i]));
			}
			return v;
		}
		if (value instanceof Boolean || value instanceof Integer) {
			return value;
		}
		return value.toString();
	}
}
