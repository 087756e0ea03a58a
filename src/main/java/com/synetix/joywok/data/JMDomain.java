/*
 * Describes a domain and maps its type text to enterprise, external or unknown. validateMember
 * maps eagerly, and getType_enum maps lazily while the code is still Unknown.
 */
package com.synetix.joywok.data;

import android.util.Log;

public class JMDomain extends JMData {

	private static final long serialVersionUID = 1L;

	public static final int JMDomainTypeEnterprise = 0;
	public static final int JMDomainTypeExternal = 1;
	public static final int JMDomainTypeUnknown = 99;

	public String id;
	public String domain;
	public String name;
	public String descr;
	public String uid;// 登陆用户id
	public String logo;
	public String type;// 域类型：jw_domain_enterprise - 企业域，jw_domain_external - 外联域
	private int type_enum = JMDomainTypeUnknown;

	public String privacy;
	public int add_member;
	public int as_num;
	public int msg_num;
	public JMDomain entdomain;

	public int getType_enum() {
		// Because Unknown is also the initial value, an unrecognised type is checked again on
		// every call.
		if (type_enum == JMDomainTypeUnknown && type != null) {
			if (type.equalsIgnoreCase("jw_domain_enterprise")) {
				type_enum = JMDomainTypeEnterprise;
			} else if (type.equalsIgnoreCase("jw_domain_external")) {
				type_enum = JMDomainTypeExternal;
			} else {
				type_enum = JMDomainTypeUnknown;
			}
		}

		return type_enum;
	};

	@Override
	public boolean validateMember() {
		// A null or unrecognised type only logs and still passes validation.
		if ("jw_domain_enterprise".equalsIgnoreCase(this.type)) {
			type_enum = JMDomainTypeEnterprise;
		} else if ("jw_domain_external".equalsIgnoreCase(this.type)) {
			type_enum = JMDomainTypeExternal;
		} else {
			type_enum = JMDomainTypeUnknown;
			Log.v("", String.format("JM Validation: Invalid 'type' field in class %s.", this.getClass().getName()));
		}

		// The result therefore rests only on the base once-only check.
		return super.validateMember();
	}

}
