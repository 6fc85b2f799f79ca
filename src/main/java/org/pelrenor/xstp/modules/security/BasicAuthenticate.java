/*
 * Authenticates users against username and password pairs held in a Properties table, which is
 * loaded from an XML credential file through SecurityInformation and edited at runtime by
 * credential information messages. onInit starts the delegate's data flow and then loads the file,
 * and setModuleConfig stores a new file path and reloads it only once data has started. Requests
 * are answered by sending a new MessageInstance, with this module as source, to the incoming
 * instance's first participant. Once onDestroy sets _state to false, onInit and setModuleConfig
 * throw ModuleException.
 */
package org.pelrenor.xstp.modules.security;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import org.pelrenor.util.Open3Error;
import org.pelrenor.xstp.base.LiteParticipant;
import org.pelrenor.xstp.config.ConfigException;
import org.pelrenor.xstp.config.ModuleConfig;
import org.pelrenor.xstp.message.MessageInstance;
import org.pelrenor.xstp.message.XSTPInformation;
import org.pelrenor.xstp.message.XSTPMessage;
import org.pelrenor.xstp.message.XSTPRequest;
import org.pelrenor.xstp.message.information.InfoAddCredentials;
import org.pelrenor.xstp.message.information.InfoRemCredentials;
import org.pelrenor.xstp.message.information.InfoUserInvalid;
import org.pelrenor.xstp.message.information.InfoUserVerified;
import org.pelrenor.xstp.message.request.ReqBeginAuthentication;
import org.pelrenor.xstp.message.request.ReqVerifyUser;
import org.pelrenor.xstp.modules.base.DelegatedModule;
import org.pelrenor.xstp.modules.base.ModuleException;
import org.pelrenor.xstp.modules.base.Security;

public class BasicAuthenticate extends DelegatedModule implements Security {
	public static final String GENERIC_NAME = "security";

	private Open3Error _err = new Open3Error("BasicAuthenticate");

	/**
	 * Stays true until onDestroy, and checkState returns it.
	 */
	private boolean _state = true;

	/**
	 * Replaced by setModuleConfig with the path from the credential-file parameter.
	 */
	private String _credentialFile = "users.xml";
	/**
	 * Password strings keyed by username; loadCredentials replaces the whole table, and
	 * information messages add or remove entries in place.
	 */
	private Properties _users = new Properties();

	public BasicAuthenticate() {
		super(new LiteParticipant(), GENERIC_NAME);

		_err.logMessage(5, 9,
				"BasicAuthenticate()", "Security - BasicAuthenticate module created");
	}

	/**
	 * Module cleanup
	 */
	public void onDestroy() throws ModuleException {
		_err.logMessage(5, 9,
				"onDestroy()", "Destroy notification");

		_state = false;

		_users.clear();

		shutdown();
	}

	/**
	 * Module initialization
	 */
	public void onInit() throws ModuleException {
		_err.logMessage(5, 9,
				"onInit()", "Init notification");

		if (!checkState()) {
			throw new ModuleException("Internal state doesn't allow operation");
		}

		// Data must be started before the load, because setModuleConfig uses isDataStarted to
		// decide whether to reload, so a path set before init is loaded here.
		getDelegate().startData();

		loadCredentials();
	}

	/**
	 * Sets the module configuration
	 */
	public void setModuleConfig(ModuleConfig conf) throws ModuleException {
		if (!checkState()) {
			throw new ModuleException("Internal state doesn't allow operation");
		}

		try {
			_credentialFile = conf.getParam(SecuritySchema.CREDENTIAL_FILE).pathValue();
		} catch (ConfigException e) {
			throw new ModuleException("Module setting ["
					+ SecuritySchema.CREDENTIAL_FILE.getName()
					+ "] is invalid", e);
		}

		// Before init the new path is only stored, and onInit loads it later.
		if (getDelegate().isDataStarted()) {
			loadCredentials();
		}
	}

	/**
	 * Basic modules don't require configurations
	 */
	public ModuleConfig getModuleConfig() {
		return null;
	}

	/**
	 * Checks internal state
	 */
	public boolean checkState() {
		return _state;
	}

	/**
	 * Handles credential add/remove information messages
	 */
	public void handleInformation(MessageInstance inst) {
		_err.logMessage(5, 6,
				"handleInformation()", "information received");

		XSTPInformation msg = null;

		try {
			msg = inst.getInfoMessage();
		} catch (Exception e) {
			_err.logMessage(3, 6,
					"handleInformation()",
					"Could not get message instance: ["
					+ inst.getMsgGUID() + "]: " + e);
			// Returns before inst.close, unlike the paths that reach the switch.
			return;
		}

		InfoAddCredentials cred = null;
		InfoRemCredentials remove = null;
		switch(msg.getInformationType()) {
			case XSTPInformation.IDX_IID_ADD_CREDENTIALS: // add credentials
				cred = (InfoAddCredentials) msg.createXSTPInformation();
				try {
					// An existing entry for the same username is overwritten, and the password
					// bytes are decoded with the platform default charset.
					_users.setProperty(cred.getUsername(),
							new String(cred.getPasswordBytes()));
				} catch (IOException e) {
					_err.logMessage(3, 6,
							"handleInformation()",
							"Could not get credential information from message: " + e);
				}
				break;
			case XSTPInformation.IDX_IID_REM_CREDENTIALS: // remove credentials
				remove = (InfoRemCredentials) msg.createXSTPInformation();
				// Removing a username that is not present leaves the table unchanged.
				_users.remove(remove.getUsername());
				break;
			default:
				_err.logMessage(4, 6,
						"handleInformation()",
						"Invalid information type: " + msg.getInformationType());
		}

		inst.close();
	}

	/**
	 * Performs user authentication
	 */
	public void handleRequest(MessageInstance inst) {
		_err.logMessage(5, 6,
				"handleRequest()", "request received");

		XSTPRequest msg = null;

		try {
			msg = inst.getReqMessage();
		} catch (Exception e) {
			_err.logMessage(3, 6,
					"handleRequest()",
					"Could not get message instance: ["
					+ inst.getMsgGUID() + "]: " + e);
			return;
		}

		switch(msg.getRequestType()) {
			case XSTPRequest.IDX_RID_BEGIN_AUTH: // begin authentication
				// The reply names "basic" as the authentication scheme the caller should use.
				inst.getFirstParticipant().processMessage(
						new MessageInstance(new ReqBeginAuthentication("basic"),
								this));
				break;
			case XSTPRequest.IDX_RID_VERIFY_USER: // verify user
				ReqVerifyUser req = (ReqVerifyUser) msg.createXSTPRequest();

				String user = req.getUsername();
				String passStr = null;
				try {
					passStr = req.getPasswordString();
				} catch (Exception e) {
					// A password that cannot be read is answered as an invalid user, and break
					// still leads to inst.close.
					inst.getFirstParticipant().processMessage(
							new MessageInstance(new InfoUserInvalid(), this));
					break;
				}
				XSTPMessage send = null;

				String inst_pass = null;

				// An unknown user and a wrong password both produce InfoUserInvalid. The match is
				// exact through String.equals, so "Secret" does not match "secret".
				if ((inst_pass = _users.getProperty(user)) == null) {
					send = new InfoUserInvalid();
				} else {
					if (inst_pass.equals(passStr)) {
						send = new InfoUserVerified();
					} else {
						send = new InfoUserInvalid();
					}
				}

				inst.getFirstParticipant().processMessage(
						new MessageInstance(send, this));
				break;
			case XSTPRequest.IDX_RID_USER_LIST: // list credentials
				// Sends one InfoAddCredentials per stored user, so two users give two messages.
				// Each key is paired with the element at the same position in the second
				// enumeration.
				Enumeration userEnum = _users.keys();
				Enumeration passEnum = _users.elements();

				while (userEnum.hasMoreElements()) {
					String u = (String) userEnum.nextElement();
					String p = (String) passEnum.nextElement();

					MessageInstance instance = null;

					try {
						instance = new MessageInstance(
								new InfoAddCredentials(u, p.getBytes()),
								this);
					} catch (Exception e) {
						_err.logMessage(3, 9,
								"handleRequest()",
								"Could not create user list message: " + e);
					}

					inst.getFirstParticipant().processMessage(instance);
				}
				break;
			default:
				_err.logMessage(4, 6,
						"handleRequest()",
						"Invalid request type: " + msg.getRequestType());
		}

		inst.close();
	}

	/**
	 * Reads a fresh SecurityInformation for the current path and swaps in its copy of the users.
	 * If the file is missing, or exists but is unreadable or unwritable, a ConfigException is
	 * logged and the previous table is kept, which is empty if nothing was loaded before.
	 */
	private void loadCredentials() {
		try {
			SecurityInformation info = new SecurityInformation(_credentialFile);
			info.readFile();
			_users = info.getUsers();
			_err.logMessage(5, 9,
					"loadCredentials()",
					"Loaded (" + _users.size() + ") valid users");
		} catch (ConfigException e) {
			_err.logMessage(3, 6,
					"loadCredentials()",
					"Could not load credential file: " + e);
		}
	}

	// Security section - this is to meet module requirements
	public final boolean userExists(String user) {
		// Only the in-memory table is checked, including changes from information messages since
		// the last load.
		return _users.getProperty(user) != null;
	}

	/**
	 * Returns 0 whatever the user, and both checkACL overloads below always return true.
	 */
	public final int getArea(String user) {
		return 0;
	}

	public final boolean checkACL(String user, int aclStart) {
		return true;
	}

	public final boolean checkACL(String user, int aclStart, String area) {
		return true;
	}
}
