#!/bin/sh
# Made the stand-in server's data files: run in stubs/www (needs sqlite3, ImageMagick and zip).
# The photos are plain placeholders: ABC-DEF0001 is on the server alone, ABC-DEF0002 in photo.zip alone.
set -e
rm -f anapp/pricebook/labeltag.sqlite anapp/pricebook/photo.zip
sqlite3 anapp/pricebook/labeltag.sqlite < labeltag.sql
mkdir -p images/ABC/DEF photo/ABC/DEF
convert -size 160x120 xc:white -fill '#1565c0' -draw 'rectangle 30,20 130,100' images/ABC/DEF/ABC-DEF0001.jpg
convert -size 160x120 xc:white -fill '#c62828' -draw 'circle 80,60 80,15' photo/ABC/DEF/ABC-DEF0002.jpg
(cd photo && zip -qr ../anapp/pricebook/photo.zip ABC)
rm -r photo
echo 3 > anapp/pricebook/versioncode
echo 'placeholder for the new PriceBook apk' > anapp/pricebook/pricebook.apk
