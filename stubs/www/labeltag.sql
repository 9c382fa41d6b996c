-- The stand-in server's database, anapp/pricebook/labeltag.sqlite (made by make.sh)
create table sqliteBatchTag_nj (RFID text, BatchId text, ItemId text, CodePrice text, Info1 text, Info2 text,
    Info3 text, Info4 text, Info5 text, LastUpdatedTag text, OnHandLocation text, LastUpdatedDb text, OnHand text);
insert into sqliteBatchTag_nj values
    ('0x04a1b2c3', 'B1701', 'ABC-DEF0001', 'P 12.50', 'Teapot', 'white', 'porcelain', '0.8 l', 'boxed', '2017-03-01', 'Shelf A1', '2017-03-02', '14'),
    ('0x04a1b2c4', 'B1701', 'ABC-DEF0002', 'P 4.20', 'Teacup', 'white', 'porcelain', '0.2 l', 'set of 2', '2017-03-01', 'Shelf A2', '2017-03-02', '40'),
    ('0x04d5e6f7', 'B1702', 'XYZ-QRS0003', 'P 30.00', 'Vase', 'blue', 'glass', '30 cm', '', '2017-04-11', 'Shelf C4', '2017-04-12', '3');
