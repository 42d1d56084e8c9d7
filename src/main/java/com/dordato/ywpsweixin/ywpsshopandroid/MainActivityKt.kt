package com.dordato.ywpsweixin.ywpsshopandroid

/**
 * 兼容版本的menu，使用多级menu需要定义为下划线分割的方法
 * 如：menu_test_a -> test 子菜单下的 a，menu_test_b -> test 子菜单下的 b
 *     menu_test_b_a -> test/b 子菜单下的 a，menu_test_b_b -> test/b 子菜单下的 b
 */
