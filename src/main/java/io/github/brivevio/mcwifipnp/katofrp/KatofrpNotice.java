package io.github.brivevio.mcwifipnp.katofrp;

/// 中心服务的公告：服务开关、免费期与联系方式。
public final class KatofrpNotice {
	/** Until the first notice arrives the service is taken as enabled and not free. */
	public boolean enabled = true, free;
	/**
	 * Gson fills fields through the no-arg constructor, so keys missing from an answer keep these
	 * values.
	 */
	public String qqGroup = "", qq = "", website = "";
}
