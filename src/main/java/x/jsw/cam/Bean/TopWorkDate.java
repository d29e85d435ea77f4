/*
 * Holds one ranking entry: a nickname, a logo URL, a work time string and an integer rank. The
 * constructor fills all four, and the setters can replace them one by one.
 */
package x.jsw.cam.Bean;

public class TopWorkDate {
    String nickname;
    String work_time;
    String logo_url;
    int rank;

    /**
     * Takes logo_url before work_time, which is not the order the fields are declared in. For
     * example, new TopWorkDate("a", "u", "5", 1) stores "u" as logo_url and "5" as work_time.
     */
    public TopWorkDate(String nickname, String logo_url, String work_time, int rank) {
        this.nickname = nickname;
        this.logo_url = logo_url;
        this.work_time = work_time;
        this.rank = rank;
    }

    public String getLogo_url() {
        return logo_url;
    }

    public String getNickname() {
        return nickname;
    }

    public int getRank() {
        return rank;
    }

    public String getWork_time() {
        return work_time;
    }

    public void setLogo_url(String logo_url) {
        this.logo_url = logo_url;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setWork_time(String work_time) {
        this.work_time = work_time;
    }
}
