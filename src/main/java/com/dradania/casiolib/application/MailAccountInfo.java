package com.dradania.casiolib.application;

/**
 * Mail Account Information
 *
 */
public final class MailAccountInfo {
	// This is the final class.
	// If you extend this class to add the field etc., deleted it after updated at each device model and used it as another instance.

	/** The newest mail date community: No data */
	public static final long NEWEST_DATA_NO_DATA = 0;

	/** The newest mail date community: Unchanged */
	public static final long NEWEST_DATA_NO_UPDATE = -1;

	/** Mail address */
	private String mAddress = null;

	/** Mail account */
	private String mAccountName = null;

	/** Mail password */
	private String mAccountPassword = null;

	/** Display Name (Sender Name) */
	private String mDescription = null;

	/** Server address */
	private String mServerName = null;

	/** SSL connection */
	private boolean mUseSSL = false;

	/** Server port */
	private int mServerPort = 0;

	/** POP:false IMAP:true */
	private boolean mIsImap = false;

	/** Enable flag */
	private boolean mIsEnabled = false;

	/** Latest Mail data */
	private long mNewestData = NEWEST_DATA_NO_UPDATE;

	/**
	 * Constructor
	 */
	public MailAccountInfo() {
	}

	/**
	 * Constructor (used for deep copy or new instance based on an exiting entity)
	 *
	 * @param aInfo the entity to be copied
	 */
	public MailAccountInfo(final MailAccountInfo aInfo) {
		// Every field must be copied here, so a new field needs a line too. The String references
		// are shared, and String is immutable.
		this.mAddress = aInfo.mAddress;
		this.mAccountName = aInfo.mAccountName;
		this.mAccountPassword = aInfo.mAccountPassword;
		this.mDescription = aInfo.mDescription;
		this.mServerName = aInfo.mServerName;
		this.mUseSSL = aInfo.mUseSSL;
		this.mServerPort = aInfo.mServerPort;
		this.mIsImap = aInfo.mIsImap;
		this.mIsEnabled = aInfo.mIsEnabled;
		// The copy keeps NEWEST_DATA_NO_UPDATE (-1) or NEWEST_DATA_NO_DATA (0) as is; they are not
		// reset.
		this.mNewestData = aInfo.mNewestData;
	}

	/**
	 * Account name
	 *
	 * @return account name
	 */
	public String getAccountName() {
		return mAccountName;
	}

	/**
	 * mail password
	 *
	 * @return mail password
	 */
	public String getAccountPassword() {
		return mAccountPassword;
	}

	/**
	 * Mail address
	 *
	 * @return mail address
	 */
	public String getAddress() {
		return mAddress;
	}

	/**
	 * Display Name(Send source name)
	 *
	 * @return Display Name
	 */
	public String getDescription() {
		return mDescription;
	}

	/**
	 * Latest email date
	 *
	 * @return latest email data<br> NEWEST_DATA_NO_DATA: No data <br> NEWEST_DATA_NO_UPDATE: Unchanged <br>
	 */
	public long getNewestData() {
		// New instances start at NEWEST_DATA_NO_UPDATE (-1). A value of 0 means no data, and any
		// other value is a real date.
		return mNewestData;
	}

	/**
	 * Server address
	 *
	 * @return server address
	 */
	public String getServerName() {
		return mServerName;
	}

	/**
	 * Server port
	 *
	 * @return server port
	 */
	public int getServerPort() {
		// The port defaults to 0 until set.
		return mServerPort;
	}

	/**
	 * Using SSL
	 *
	 * @return are you using SSL
	 */
	public boolean getUseSSL() {
		return mUseSSL;
	}

	/**
	 * Enable flag
	 *
	 * @return enable flag
	 */
	public boolean isEnabled() {
		return mIsEnabled;
	}

	/**
	 * POP: false, IMAP: true
	 *
	 * @return This mail server is POP (false)/IMAP (true)
	 */
	public boolean isImap() {
		return mIsImap;
	}

	/**
	 * Account name
	 *
	 * @param aInfo Account name
	 */
	public void setAccountName(final String aInfo) {
		mAccountName = aInfo;
	}

	/**
	 * mail password
	 *
	 * @param aInfo mail password
	 */
	public void setAccountPassword(final String aInfo) {
		mAccountPassword = aInfo;
	}

	/**
	 * Mail address
	 *
	 * @param aInfo mail address
	 */
	public void setAddress(final String aInfo) {
		mAddress = aInfo;
	}

	/**
	 * Display Name (Send source name)
	 *
	 * @param aInfo Display Name
	 */
	public void setDescription(final String aInfo) {
		mDescription = aInfo;
	}

	/**
	 * Enable flag
	 *
	 * @param aInfo enable flag
	 */
	public void setIsEnabled(final boolean aInfo) {
		mIsEnabled = aInfo;
	}

	/**
	 * POP: false, IMAP: true
	 *
	 * @param aInfo This mail server is POP (false)/IMAP (true)
	 */
	public void setIsImap(final boolean aInfo) {
		mIsImap = aInfo;
	}

	/**
	 * Latest email date
	 *
	 * @param aInfo the latest email data<br> NEWEST_DATA_NO_DATA: No data <br> NEWEST_DATA_NO_UPDATE: Unchanged <br>
	 */
	public void setNewestData(final long aInfo) {
		// Any long is accepted; -1 and 0 carry the special meanings of the two constants.
		mNewestData = aInfo;
	}

	/**
	 * Server address
	 *
	 * @param aInfo server address
	 */
	public void setServerName(final String aInfo) {
		mServerName = aInfo;
	}

	/**
	 * Server port
	 *
	 * @param aInfo server port
	 */
	public void setServerPort(final int aInfo) {
		// The port is stored without any range check.
		mServerPort = aInfo;
	}

	/**
	 * Using SSL
	 *
	 * @param aInfo are you using SSL
	 */
	public void setUseSSL(final boolean aInfo) {
		mUseSSL = aInfo;
	}
}
