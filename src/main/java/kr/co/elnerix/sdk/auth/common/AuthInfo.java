package kr.co.elnerix.sdk.auth.common;

/**
 * Auth Info
 */
public class AuthInfo {
	/** TAG */
	private static final String TAG = AuthInfo.class.getSimpleName();

	/** 싱글톤 인스턴스 */
	private static AuthInfo mInstance = null;

	public static AuthInfo getInstance() {
		if (mInstance == null) {
			mInstance = new AuthInfo();
		}
		return mInstance;
	}

	/** Service Sequence */
	private String mServiceSeq = "";
	/** Service Code */
	private String mServiceCode = "";
	/** Secret Key */
	private String mSecretKey = "";
	/** Token Value */
	private String mToken = "";

	/**
	 * Service Sequence 반환
	 * 
	 * @return Service Sequence
	 */
	public String getServiceSeq() {
		return mServiceSeq;
	}

	/**
	 * Service Sequence 설정
	 * 
	 * @param serviceSeq
	 */
	public void setServiceSeq(String serviceSeq) {
		this.mServiceSeq = serviceSeq;
	}

	/**
	 * Service Code 반환
	 * 
	 * @return Service Code
	 */
	public String getServiceCode() {
		return mServiceCode;
	}

	/**
	 * Service Code 설정
	 * 
	 * @param serviceCode
	 */
	public void setServiceCode(String serviceCode) {
		this.mServiceCode = serviceCode;
	}

	/**
	 * Service SecretKey 반환
	 * 
	 * @return Service SecretKey
	 */
	public String getSecretKey() {
		return mSecretKey;
	}

	/**
	 * Service SecretKey 설정
	 * 
	 * @param secretKey
	 */
	public void setSecretKey(String secretKey) {
		this.mSecretKey = secretKey;
	}

	/**
	 * Service Token 반환
	 * 
	 * @return Service Token
	 */
	public String getToken() {
		return mToken;
	}

	/**
	 * Service Token 설정
	 * 
	 * @param token
	 */
	public void setToken(String token) {
		this.mToken = token;
	}

	/**
	 * Constructor
	 */
	private AuthInfo() {

	}
}
