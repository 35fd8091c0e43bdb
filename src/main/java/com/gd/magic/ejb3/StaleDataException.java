/*
 * Unchecked exception that always carries both a message and the underlying cause.
 */
package com.gd.magic.ejb3;

import com.gd.magic.MagicException;

/**
 * 数据已被其他事务修改或删除（乐观锁冲突）
 */
public class StaleDataException extends MagicException {

    public StaleDataException(String message, Throwable cause) {
        super(message, cause);
    }

}
