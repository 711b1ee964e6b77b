/** Stand-in for the account SDK (sign-in service, not served by any registry): one user of the account list. */
package com.zenratra.auth.m;

public class YFAutoUser {
    private final String userid;
    private final String saccount;
    private final int archive_id;

    // 由 YFAuthAgent 创建
    public YFAutoUser(String userid, String saccount, int archiveId) {
        this.userid = userid;
        this.saccount = saccount;
        this.archive_id = archiveId;
    }

    public String getUserid() {
        return userid;
    }

    // 绑定的社交账号，未绑定时为 null
    public String getSaccount() {
        return saccount;
    }

    public int getArchive_id() {
        return archive_id;
    }

    @Override
    public String toString() {
        return "YFAutoUser{userid=" + userid + ", saccount=" + saccount + ", archive_id=" + archive_id + "}";
    }
}
