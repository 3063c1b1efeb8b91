/*
 * Holds the HTML pages that the local server hands out. Each script page defines a stub window.sf
 * whose result objects pass whatever show receives, as JSON text, to android.getInfo. Each page
 * also embeds an iframe that loads savefrom_response.html from the local server on port 8080.
 */
package com.galvivik.pro.services

object MobileScript {
    const val mobileScript = """<html>
<head>
    <meta http-equiv="content-type" content="text/html; charset=utf-8">
</head>
<body>
<script type="text/javascript">
    window.sf = {
         finishRequest:function(){},
         enableElement: function(){},
         audioResult : {
            show:function(param){android.getInfo(JSON.stringify(param))}
         },
         videoResult : {
            show:function(param){android.getInfo(JSON.stringify(param))}
         },
         result : {
            show:function(param){android.getInfo(JSON.stringify(param))}
         }
    }


</script>
<div id="sf_result">hi there</div>
<iframe name="sf_frame" src="http://localhost:8080/android_asset/savefrom_response.html"></iframe>
</body>
</html>"""

    /**
     * Adds showRows to each result object; it passes rows to show and drops hosting, so row lists
     * reach android.getInfo the same way as single results.
     */
    const val playlistsMobileScript = """<html>
<head>
    <meta http-equiv="content-type" content="text/html; charset=utf-8">
</head>
<body>
<script type="text/javascript">
window.sf = {
  finishRequest:function(){},
  enableElement: function(){},
  videoResult : {
    showRows: function(rows, hosting) {
      this.show(rows);
    },
    show: function(param){
      android.getInfo(JSON.stringify(param));
    }
  },
  result : {
    showRows: function(rows, hosting) {
      this.show(rows);
    },
    show: function(param){
      android.getInfo(JSON.stringify(param));
    }
  },
  audioResult : {
    showRows: function(rows, hosting) {
      this.show(rows);
    },
    show: function(param){
      android.getInfo(JSON.stringify(param));
    }
  }
};
</script>
<div id="sf_result">hi there</div>
<iframe name="sf_frame" src="http://localhost:8080/android_asset/savefrom_response.html"></iframe>
</body>
</html>"""

    /**
     * Blank page with only a title, which Server returns for any path it doesn't match.
     */
    const val favicon = "<html><head><meta name=\"viewport\" " +
            "content=\"width=device-width, minimum-scale=0.1\"><title>favicon.ico (16×16)</title></head><body></body></html>"
}
