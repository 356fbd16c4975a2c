package cn.fenrizo.taxc.utils;

/** Told by TADatabaseManage when an operation on a form has ended. */
public interface ITADatabaseManageCallBack {
    void operationSuccess();
}
