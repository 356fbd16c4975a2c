package cn.fenrizo.taxc.entity;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * 巡检单: an offline inspection form, one JSON string per step. is_full turns "1" once step 3 is
 * saved; upload_error / upload_error_msg mark a form whose upload failed.
 */
@Entity
public class TAXunJianDanEntity {

    @Id(autoincrement = true)
    private Long id;
    public String step_1 = "";
    public String step_2 = "";
    public String step_3 = "";
    public String is_full = "0";
    public int upload_error;
    public String upload_error_msg = "";

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
