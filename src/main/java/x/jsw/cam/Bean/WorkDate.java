/*
 * Holds work statistics for one user: their work time, total area, rank, overall time, total work
 * time and total work count, all as strings. It also holds a single TopWorkDate entry. Each field
 * has a plain getter and setter with no parsing or checks, so comparing or summing values means
 * converting them first.
 */
package x.jsw.cam.Bean;

public class WorkDate {
    String my_work_time;
    String my_total_work_area;
    /**
     * A String here, even though TopWorkDate keeps its rank as an int, so the two need converting
     * before they can be compared.
     */
    String my_rank;
    String total_time;
    String my_total_work_time;
    String my_total_work_count;
    /**
     * One TopWorkDate object, not a list. It is null until setTop_work_data is called.
     */
    TopWorkDate top_work_data;

    public String getMy_rank() {
        return my_rank;
    }

    public String getMy_total_work_area() {
        return my_total_work_area;
    }

    public String getMy_total_work_count() {
        return my_total_work_count;
    }

    public String getMy_total_work_time() {
        return my_total_work_time;
    }

    public String getMy_work_time() {
        return my_work_time;
    }

    public TopWorkDate getTop_work_data() {
        return top_work_data;
    }

    public String getTotal_time() {
        return total_time;
    }

    public void setMy_rank(String my_rank) {
        this.my_rank = my_rank;
    }

    public void setMy_total_work_area(String my_total_work_area) {
        this.my_total_work_area = my_total_work_area;
    }

    public void setMy_total_work_count(String my_total_work_count) {
        this.my_total_work_count = my_total_work_count;
    }

    public void setMy_total_work_time(String my_total_work_time) {
        this.my_total_work_time = my_total_work_time;
    }

    public void setMy_work_time(String my_work_time) {
        this.my_work_time = my_work_time;
    }

    public void setTop_work_data(TopWorkDate top_work_data) {
        this.top_work_data = top_work_data;
    }

    public void setTotal_time(String total_time) {
        this.total_time = total_time;
    }
}
