/*
 * Builds an activity's options menu by reflection and routes clicks back to it. createMenu takes
 * each declared method whose name starts with "menu_", lets MenuGenerator create or reuse the
 * submenu path from the name's underscore segments, and stores the resulting item against that
 * method. onMenu looks clicked items up in that map, so createMenu must run first for the same
 * menu.
 */
package com.dordato.ywpsweixin.ywpsshopandroid

import android.app.Activity
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import java.lang.reflect.Method

/**
 * 兼容版本的menu，使用多级menu需要定义为下划线分割的方法
 * 如：menu_test_a -> test 子菜单下的 a，menu_test_b -> test 子菜单下的 b
 *     menu_test_b_a -> test/b 子菜单下的 a，menu_test_b_b -> test/b 子菜单下的 b
 */
class MenuHelper(activity: Activity) {
    // 绑定的activity
    internal var activity = activity
    // 存储menu对象
    internal var menuHandlers = HashMap<MenuItem, Method>()

    /**
     * Caches submenus by their underscore-joined path, so methods sharing a prefix reuse one
     * submenu.
     */
    class MenuGenerator(root:Menu) {
        var root = root;
        var tree = HashMap<String,Menu>();

        // Resolves the parent path first, adds a submenu titled by the last segment, then caches
        // it.
        fun getParentMenu(arr: List<String>): Menu {
            if(arr.isEmpty()){
                return root
            }
            val cacheName = arr.joinToString("_")
            if(tree.containsKey(cacheName)){
                return tree.get(cacheName)!!
            }
            val name = arr.get(arr.size-1);
            val re = getParentMenu(arr.subList(0,arr.size-1)).addSubMenu(name);
            tree.put(cacheName, re)
            return re;
        }

        fun applyMenu(arr: Array<String>): MenuItem {
            // ["menu","test","b","a"] puts item "a" under test/b, while ["menu","a"] adds "a"
            // directly to root.
            return getParentMenu(arr.asList().subList(1,arr.size-1)).add(arr[arr.size-1])
        }
    }

    fun createMenu(menu: Menu): Boolean {
        var t1 = System.currentTimeMillis();
        // 重置
        this.menuHandlers.clear();
        var menuGenerator = MenuGenerator(menu)
        // 使用反射来遍历绑定的类下面的方法
        val methods = activity.javaClass.declaredMethods
        for (method in methods) {
            // A name like menu_a$x is matched as menu_a.
            val name = method.name.substringBefore('$')
            if (name.startsWith("menu_")) {
                //收集options menu的回调函数，保存到menuHandlers中
                method.isAccessible=true
                var menuName = name.split("_".toRegex()).dropLastWhile({ it.isEmpty() }).toTypedArray();

                val menuItem = menuGenerator.applyMenu(menuName)
                menuHandlers[menuItem] = method
            }
        }

        var t2 = System.currentTimeMillis();
        Log.d("ywplatform", "create menu in ${t2 - t1}ms")
        return true
    }

    fun onMenu(item: MenuItem): Boolean {
        var ret = false
        val method = menuHandlers[item]
        if (method != null) {
            try {
                // Called with no arguments; exceptions are only printed and the click still counts
                // as handled.
                method.invoke(activity)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            ret = true
        }
        return ret
    }
}
