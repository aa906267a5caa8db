package com.pelrevex.plugin.downloader_pro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * An example host, under Robolectric as the Android host: loads the module that package.json
 * registers and runs the JS calls in the file that -Dcalls names, one a line: a method's name, then
 * its arguments as JSON. "wait MS" lets the main looper run for MS milliseconds. Each result is
 * printed as the JSON the page would get.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        JSONObject plugin = JSON.parseObject(new String(Files.readAllBytes(Paths.get("package.json"))))
                .getJSONObject("_dp_nativeplugin").getJSONObject("android").getJSONArray("plugins").getJSONObject(0);
        UniModule module = (UniModule) Class.forName(plugin.getString("class")).getDeclaredConstructor().newInstance();
        Application app = RuntimeEnvironment.getApplication();
        // What a device gives the app: the permissions that Aria checks, and free space.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowStatFs.registerStats(new File("/"), 1 << 24, 1 << 24, 1 << 24);
        module.mUniSDKInstance = new UniSDKInstance(app);
        UniJSCallback print = new UniJSCallback() {
            @Override public void invoke(Object data) {
                System.out.println(JSON.toJSONString(data));
            }

            @Override public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] call = line.trim().split("\\s+", 2);
            String rest = call.length > 1 ? call[1] : "";
            if (call[0].isEmpty() || call[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            if (call[0].equals("wait")) {
                loop(Long.parseLong(rest));
                continue;
            }
            Method method = find(module, call[0]);
            List<Type> types = new ArrayList<>();
            for (Type type : method.getGenericParameterTypes()) {
                if (type != UniJSCallback.class) types.add(type);
            }
            List<Object> values = JSON.parseArray("[" + rest + "]", types.toArray(new Type[0]));
            Object[] args = new Object[method.getParameterCount()];
            for (int i = 0, v = 0; i < args.length; i++) {
                args[i] = method.getParameterTypes()[i] == UniJSCallback.class ? print : values.get(v++);
            }
            method.invoke(module, args);
            loop(0);
        }
    }

    private static Method find(Object module, String name) {
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && (method.isAnnotationPresent(UniJSMethod.class) || method.isAnnotationPresent(JSMethod.class))) {
                return method;
            }
        }
        throw new IllegalArgumentException("no JS method " + name);
    }

    /** Lets the main looper run for ms milliseconds, so that Aria's events arrive. */
    private static void loop(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }
}
