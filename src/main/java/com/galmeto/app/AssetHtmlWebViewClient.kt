/*
 * Routes WebView navigation. Each page is scrolled to the top once it finishes loading. Any link
 * whose scheme is neither file nor about is sent to an ACTION_VIEW intent instead of loading
 * inside the view.
 */
package com.galmeto.app

import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * AssetHtmlWebViewClient：拦截 WebView 的链接点击
 * 本地资源 (file:// 或 about:) 正常加载，外部 URL 用系统浏览器打开
 */
class AssetHtmlWebViewClient : WebViewClient() {

    // 页面加载完成后滚动到顶部
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        view?.scrollTo(0, 0)
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?,
    ): Boolean {
        // A null request returns false, so the WebView handles the load itself.
        val url = request?.url ?: return false
        val scheme = url.scheme
        // 本地资源 → WebView 自行加载
        if (scheme == "file" || scheme == "about") return false
        // 外部链接 → 系统浏览器
        try {
            view?.context?.startActivity(Intent(Intent.ACTION_VIEW, url))
        } catch (_: Exception) {}
        return true
    }
}
